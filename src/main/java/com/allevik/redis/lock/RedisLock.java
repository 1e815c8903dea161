package com.allevik.redis.lock;

/**
 * 分布式锁接口
 */
 public interface RedisLock {

    /**
     * 获取锁
     * @return 是否获取锁成功
     */
    boolean getLock();

    /**
     * 尝试获取锁
     * @return 是否获取锁成功
     */
    boolean tryLock();

    /**
     * 尝试获取锁
     * @return 是否获取锁成功
     * @param mills 等待毫秒数
     */
    boolean tryLock(long mills);

    /**
     * 释放锁
     * @return 释放结果
     */
    boolean releaseLock();

}
