/*
 * Holds a transaction's timing fields and an identifier drawn from a process-wide counter.
 */
package com.ws.up.frame;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 事务数据定义类
 */
public class TransInfo {
    /**
     * Starts at a random value below half of Integer.MAX_VALUE; each nextId returns the current
     * value and adds one.
     */
    private static AtomicInteger idCounter = new AtomicInteger((int)(Math.random()*Integer.MAX_VALUE/2));
    /**
     * 事务生成时的UTC
     */
    public long occurUtc = System.currentTimeMillis();
    public long timeout = 0;
    public long createUtc = occurUtc;
    public long transId = nextId();

    public static int nextId() {
        return idCounter.getAndAdd(1);
    }

    public String describeTimes() {
        return "occurUtc:"+occurUtc+", timeout:"+timeout+", createUTC:"+createUtc+", transId:"+transId;
    }

    @Override
    public String toString() {
        return "{" + describeTimes() + "}";
    }
}
