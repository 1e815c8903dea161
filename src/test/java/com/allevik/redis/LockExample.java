/*
 * Spring configuration that connects to Redis on localhost:6379 and wires a RedisLockService, the
 * DistributedLockAspect and an annotated OrderService. main uses them to show re-entry, the aspect
 * failing while a lock is held elsewhere, and how the hold count drains on release.
 */
package com.allevik.redis;

import com.allevik.redis.annoation.DistributedLock;
import com.allevik.redis.annoation.DistributedLockAspect;
import com.allevik.redis.lock.RedisLock;

import java.lang.reflect.UndeclaredThrowableException;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * 示例：调用方的Spring配置，及锁的用法
 */
@Configuration
@EnableAspectJAutoProxy
public class LockExample {

    @Bean
    public LettuceConnectionFactory redisConnectionFactory() {
        return new LettuceConnectionFactory("localhost", 6379);
    }

    @Bean
    public RedisLockService redisLockService(LettuceConnectionFactory factory) {
        return new RedisLockService(new StringRedisTemplate(factory));
    }

    @Bean
    public DistributedLockAspect distributedLockAspect(RedisLockService redisLockService) {
        return new DistributedLockAspect(redisLockService);
    }

    @Bean
    public OrderService orderService() {
        return new OrderService();
    }

    public static class OrderService {
        /**
         * lockName is evaluated as SpEL against pay's argument, so each order id gets its own
         * lock; the aspect waits up to 1000 ms for it.
         */
        @DistributedLock(lockName = "#orderId", waitTime = 1000)
        public String pay(String orderId) {
            return "paid " + orderId;
        }
    }

    public static void main(String[] args) {
        // Closing the context in try-with-resources shuts down the Redis connection factory.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(LockExample.class)) {
            OrderService orders = context.getBean(OrderService.class);
            // Needs at least one argument. This object is a separate holder from the one the
            // aspect creates inside pay.
            RedisLock lock = context.getBean(RedisLockService.class).getLock(args[0]);
            // Both calls go through the same lock object, so the second re-enters and raises the
            // hold count to 2.
            System.out.println("tryLock " + args[0] + ": " + lock.tryLock() + ", again: " + lock.tryLock());
            try {
                // The lock is held here, so the aspect times out after about 1 s; the proxy wraps
                // its checked exception in UndeclaredThrowableException.
                orders.pay(args[0]);
            } catch (UndeclaredThrowableException e) {
                System.out.println("pay " + args[0] + " while locked: " + e.getCause());
            }
            // The calls run left to right: the count goes 2 to 1, then 0 (the key is deleted), and
            // the third finds no entry and returns false.
            System.out.println("releaseLock: " + lock.releaseLock() + ", " + lock.releaseLock() + ", " + lock.releaseLock());
            for (String id : args) {
                // All locks are free now, so each pay runs under its own lock.
                System.out.println(orders.pay(id));
            }
        }
    }
}
