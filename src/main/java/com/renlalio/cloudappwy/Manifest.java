/*
 * Holds permission name strings as constants so code can use them without repeating the literal
 * text.
 */
package com.renlalio.cloudappwy;

public final class Manifest {
    public static final class permission {
        public static final String PRIVATE="com.renlalio.cloudappwy.PRIVATE";
        public static final String cloudappwy="baidu.push.permission.WRITE_PUSHINFOPROVIDER.com.renlalio.cloudappwy";
    }
}
