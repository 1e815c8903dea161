/*
 * Wraps every method annotated with DistributedLock. It resolves the lock name from the annotation
 * expression and the call's arguments, gets a lock from RedisLockService, waits up to waitTime for
 * it, runs the method and then releases the lock. A blank name or a wait timeout stops the call
 * before the target method runs.
 */
package com.allevik.redis.annoation;

import com.allevik.redis.RedisLockService;
import com.allevik.redis.lock.RedisLock;
import com.allevik.redis.util.SpelUtil;

import java.lang.reflect.Method;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;

/**
 * 分布式锁代理切面
 */
@Aspect
public class DistributedLockAspect {
    /**
     * RedisLockService
     */
    private RedisLockService redisLockService;

    public DistributedLockAspect(RedisLockService redisLockService) {
        this.redisLockService = redisLockService;
    }

    /**
     * 切点，指向DistributedLock注解
     */
    @Pointcut("@annotation(com.allevik.redis.annoation.DistributedLock)")
    public void pointCut(){}

    /**
     * 核心拦截方法，获取注解信息，自动加锁
     * @param joinPoint ProceedingJoinPoint
     * @param anno DistributedLock
     * @return 目标方法返回值
     * @throws Throwable 异常
     */
    @Around("pointCut() && @annotation(anno)")
    public Object aroundAdvice(ProceedingJoinPoint joinPoint, DistributedLock anno) throws Throwable {
        String spel = anno.lockName();
        MethodSignature methodSignature = (MethodSignature)joinPoint.getSignature();
        Method method = methodSignature.getMethod();
        //使用SPEL，计算锁名称
        String lockName = SpelUtil.evaluate(spel, method, joinPoint.getArgs());
        // isBlank also rejects null, so a null evaluation result fails here instead of becoming a
        // key.
        if(StringUtils.isBlank(lockName)){
            throw new IllegalArgumentException("lockName为空");
        }
        RedisLock lock = redisLockService.getLock(lockName);
        //尝试获得锁
        if(!lock.tryLock(anno.waitTime())){
            //等待超时
            throw new TimeoutException("分布式锁等待超时");
        }

        // The try starts only after tryLock has succeeded, so releaseLock runs only for a lock
        // this call holds, even when the target method throws.
        try {
            //执行目标方法
            return joinPoint.proceed();
        } finally {
            //释放锁
            lock.releaseLock();
        }
    }

}
