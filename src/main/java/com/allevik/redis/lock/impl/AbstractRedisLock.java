/*
 * Holds the state that lock implementations share: the Redis template, the prefixed key and a
 * random id per instance, plus wait and lease defaults that subclasses can override.
 */
package com.allevik.redis.lock.impl;

import com.allevik.redis.lock.RedisLock;

import java.util.UUID;

import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * 分布式锁抽象类，定义公共属性和常量
 */
public abstract class AbstractRedisLock implements RedisLock {

    private static final long DEFAULT_WAIT_TIME = 5000;
    private static final long DEFAULT_LEASE_TIME = 30000;
    private static final String LOCK_NAME_PREFIX = "DISTRIBUTEDLOCK::LOCK::";

    /**
     * 锁名称
     */
    private final String lockName;
    /**
     * 锁唯一标识id
     */
    private final String transId;

    /**
     * RedisTemplate
     */
    private final StringRedisTemplate redisTemplate;


    protected AbstractRedisLock(StringRedisTemplate redisTemplate, String lockName) {
        this.redisTemplate = redisTemplate;
        this.lockName = lockName;
        // generateTransId can be overridden and runs during construction, before any subclass
        // fields are set, so an override must not read them.
        this.transId = generateTransId();
    }


    /**
     * 生成唯一id
     */
    protected String generateTransId(){
        // A random UUID without its four hyphens leaves 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 获取锁的超时时间
     */
    protected long getLeaseTime(){
        return DEFAULT_LEASE_TIME;
    }

    /**
     * 获取锁的等待时间
     */
    protected long getWaitTime(){
        return DEFAULT_WAIT_TIME;
    }

    public String getLockName() {
        // For example, the name order:1 becomes the key DISTRIBUTEDLOCK::LOCK::order:1.
        return LOCK_NAME_PREFIX + lockName;
    }

    public String getTransId(){
        return transId;
    }

    protected StringRedisTemplate getRedisTemplate() {
        return redisTemplate;
    }
}
