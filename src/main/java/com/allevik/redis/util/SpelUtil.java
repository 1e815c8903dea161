/*
 * Evaluates a SpEL expression against a method's argument values, so #name resolves to the
 * argument of that parameter; the parser and name discoverer are shared static instances.
 */
package com.allevik.redis.util;

import java.lang.reflect.Method;

import org.springframework.context.expression.MethodBasedEvaluationContext;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.expression.spel.standard.SpelExpressionParser;

/**
 * SPEL工具类
 */
public class SpelUtil {

    private static final SpelExpressionParser PARSER = new SpelExpressionParser();
    private static final DefaultParameterNameDiscoverer DISCOVERER = new DefaultParameterNameDiscoverer();

    /**
     * 以方法参数(#参数名)计算SPEL表达式
     * @param spel 表达式
     * @param method 方法
     * @param args 参数值
     * @return 计算结果
     */
    public static String evaluate(String spel, Method method, Object[] args) {
        // The root object is null, so only variables resolve, and the result is converted to
        // String; for example, "#orderId" with args ["A1"] gives "A1".
        return PARSER.parseExpression(spel).getValue(new MethodBasedEvaluationContext(null, method, args, DISCOVERER), String.class);
    }
}
