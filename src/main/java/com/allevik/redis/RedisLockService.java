/*
 * Hands out Redis-backed locks: each getLock call builds a fresh ReentrantLock over the shared
 * StringRedisTemplate, so every returned lock carries its own transaction id.
 */
package com.allevik.redis;

import com.allevik.redis.lock.RedisLock;
import com.allevik.redis.lock.impl.ReentrantLock;

import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * 分布式锁服务Service
 */
public class RedisLockService {
    /**
     * StringRedisTemplate
     */
    private StringRedisTemplate stringRedisTemplate;

    public RedisLockService(StringRedisTemplate stringRedisTemplate) {
        this.stringRedisTemplate = stringRedisTemplate;
    }

    /**
     * 获取分布式锁
     * @param lockName 锁名称
     * @return RedisLock
     */
    public RedisLock getLock(String lockName){
        // Nothing is cached, so two calls with the same name give two distinct lock objects.
        return new ReentrantLock(stringRedisTemplate,lockName);
    }
}
