package com.allevik.redis.annoation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 分布式锁注解
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface DistributedLock {

    /**
     * 锁名称
     *
     * @return 锁名
     */
    String lockName();

    /**
     * 等待时间，默认5秒
     *
     * @return 时间毫秒
     */
    long waitTime() default 5000;

}
