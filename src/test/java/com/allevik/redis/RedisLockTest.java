/*
 * Integration tests that need a live Redis and share one static context built from LockExample and
 * Failing. A separate template reads raw keys, under the KEY prefix, to check TTL and deletion.
 * They cover re-entry, exclusion between lock objects, blocking waits and the aspect's timeout,
 * blank-name and exception paths.
 */
package com.allevik.redis;

import static org.junit.jupiter.api.Assertions.*;

import com.allevik.redis.annoation.DistributedLock;
import com.allevik.redis.lock.RedisLock;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

class RedisLockTest {
    static final String KEY = "DISTRIBUTEDLOCK::LOCK::";
    /**
     * Registering Failing as a bean lets the aspect proxy its annotated method.
     */
    static AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(LockExample.class, Failing.class);
    static RedisLockService service = context.getBean(RedisLockService.class);
    static StringRedisTemplate redis = new StringRedisTemplate(context.getBean(LettuceConnectionFactory.class));

    static class Failing {
        @DistributedLock(lockName = "'test-fail'")
        public void fail() {
            throw new IllegalStateException();
        }
    }

    static long millisOf(Runnable call) {
        long start = System.currentTimeMillis();
        call.run();
        return System.currentTimeMillis() - start;
    }

    @Test
    void lockIsReentrantPerObjectAndExclusive() {
        // The assertions rely on two objects with the same name acting as different holders.
        RedisLock first = service.getLock("test-rules"), second = service.getLock("test-rules");
        assertTrue(first.tryLock());
        assertTrue(first.tryLock());
        assertFalse(second.tryLock());
        // Polls in 50 ms steps until the 300 ms deadline, so the elapsed time is at least 300 ms.
        assertTrue(millisOf(() -> assertFalse(second.tryLock(300))) >= 300);
        assertFalse(second.releaseLock());
        long ttl = redis.getExpire(KEY + "test-rules", TimeUnit.MILLISECONDS);
        // The TTL comes from pexpire with the lease time, so it must be positive and at most 30000
        // ms.
        assertTrue(ttl > 0 && ttl <= 30000);
        // The count drops from 2 to 1 and first still holds the lock, so second must still fail.
        assertTrue(first.releaseLock());
        assertFalse(second.tryLock());
        assertTrue(first.releaseLock());
        // The release that brings the count to zero deletes the whole key.
        assertFalse(redis.hasKey(KEY + "test-rules"));
        assertFalse(first.releaseLock());
        assertTrue(second.tryLock());
        assertTrue(second.releaseLock());
    }

    @Test
    void getLockWaitsUntilHolderReleases() {
        RedisLock holder = service.getLock("test-wait"), waiter = service.getLock("test-wait");
        assertTrue(holder.tryLock());
        // Releases from another thread after 300 ms; the waiter's default wait time must exceed
        // that for getLock to succeed.
        CompletableFuture.runAsync(holder::releaseLock, CompletableFuture.delayedExecutor(300, TimeUnit.MILLISECONDS));
        assertTrue(waiter.getLock());
        assertTrue(waiter.releaseLock());
    }

    @Test
    void annotatedMethodRunsUnderLock() {
        LockExample.OrderService orders = context.getBean(LockExample.OrderService.class);
        assertEquals("paid test-1", orders.pay("test-1"));
        assertFalse(redis.hasKey(KEY + "test-1"));
        RedisLock held = service.getLock("test-1");
        assertTrue(held.tryLock());
        assertTrue(millisOf(() -> assertInstanceOf(TimeoutException.class,
                assertThrows(UndeclaredThrowableException.class, () -> orders.pay("test-1")).getCause())) >= 1000);
        assertTrue(held.releaseLock());
    }

    @Test
    void annotationRejectsBlankNameAndReleasesWhenMethodThrows() {
        // An empty order id makes "#orderId" evaluate to a blank name, which the aspect rejects.
        assertThrows(IllegalArgumentException.class, () -> context.getBean(LockExample.OrderService.class).pay(""));
        assertThrows(IllegalStateException.class, context.getBean(Failing.class)::fail);
        // The unchecked exception propagates unwrapped, and the lock is still released, so no key
        // remains.
        assertFalse(redis.hasKey(KEY + "test-fail"));
    }
}
