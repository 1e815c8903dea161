/*
 * Implements a reentrant lock kept in Redis as a hash under the lock name, mapping each holder's
 * transId to its hold count. Each acquire and release runs as one Lua script, so the check and the
 * update happen atomically. Blocking acquires poll tryLock every 50 ms until a deadline passes.
 */
package com.allevik.redis.lock.impl;

import java.util.List;

import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.RedisScript;

/**
 * 可重入分布式锁，Redis中以hash保存 持有者transId -> 重入次数
 */
public class ReentrantLock extends AbstractRedisLock {

    /**
     * 加锁脚本：锁空闲或已由自己持有时，次数加一并刷新超时时间
     */
    private static final RedisScript<Long> LOCK_SCRIPT = RedisScript.of(
            "if redis.call('exists',KEYS[1])==0 or redis.call('hexists',KEYS[1],ARGV[1])==1 then "
            + "redis.call('hincrby',KEYS[1],ARGV[1],1) redis.call('pexpire',KEYS[1],ARGV[2]) return 1 end return 0", Long.class);

    /**
     * 释放脚本：自己持有时次数减一，为零时删除锁
     */
    private static final RedisScript<Long> RELEASE_SCRIPT = RedisScript.of(
            "if redis.call('hexists',KEYS[1],ARGV[1])==0 then return 0 end "
            + "if redis.call('hincrby',KEYS[1],ARGV[1],-1)<=0 then redis.call('del',KEYS[1]) end return 1", Long.class);

    public ReentrantLock(StringRedisTemplate redisTemplate, String lockName) {
        super(redisTemplate, lockName);
    }

    @Override
    public boolean getLock() {
        // Blocks for up to the configured wait time in milliseconds, polling through
        // tryLock(long).
        return tryLock(getWaitTime());
    }

    @Override
    public boolean tryLock() {
        return run(LOCK_SCRIPT);
    }

    @Override
    public boolean tryLock(long mills) {
        // With mills zero or negative there is exactly one attempt, because the deadline has
        // already passed when the first failure is checked.
        long deadline = System.currentTimeMillis() + mills;
        while (!tryLock()) {
            if (System.currentTimeMillis() >= deadline) {
                return false;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers can still see it, then gives up without
                // the lock.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean releaseLock() {
        return run(RELEASE_SCRIPT);
    }

    /**
     * 在Redis中一步执行脚本，KEYS[1]为锁名，ARGV为transId和超时时间
     */
    private boolean run(RedisScript<Long> script) {
        // ARGV[1] is the transId and ARGV[2] is the lease in milliseconds used by pexpire. A
        // script result of 1 means success, and 0 or null means failure; for example, a second
        // acquire by the same holder moves the count from 1 to 2.
        return Long.valueOf(1).equals(getRedisTemplate().execute(script, List.of(getLockName()), getTransId(), String.valueOf(getLeaseTime())));
    }
}
