/*
 * Turns a Throwable into text for logging. The listed resource, memory, port-binding and SQL
 * failures come back as one line holding the class name and localized message. Everything else
 * goes to the three-argument form with filtering off, which returns the full stack trace. With
 * filtering on, the result keeps the message, the first trace line and only the frames that
 * contain the last dot-separated part of containString.
 */
package com.i2.util;

import java.io.FileNotFoundException;
import java.net.BindException;
import java.sql.SQLException;
import java.util.ConcurrentModificationException;
import java.util.MissingResourceException;
import java.util.jar.JarException;

import javax.naming.InsufficientResourcesException;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class I2ExceptionUtils {


    public static String filterExceptionMsg(Throwable e, String containString) {
        if (e instanceof FileNotFoundException
                || e instanceof JarException  //jar包异常
                || e instanceof MissingResourceException  //资源没有找到异常
                || e instanceof ConcurrentModificationException  //对象不允许修改
                || e instanceof InsufficientResourcesException  //资源不足异常
                || e instanceof BindException  //端口被占用异常
                || e instanceof OutOfMemoryError  //OutOfMemoryError
                || e instanceof SQLException  //SQL异常
                || e instanceof StackOverflowError) { // stackOverFlow
            return ClassUtils.getName(e) + " : " + e.getLocalizedMessage();
        }

        // With false, any other throwable returns its complete stack trace, but containString must
        // still be non-null because it is trimmed first.
        return filterExceptionMsg(e, false, containString);
    }


    public static String filterExceptionMsg(Throwable e, boolean needFilter, String containString) {
        // Keeps the text after the last dot, so com.i2.util.Utility becomes Utility. A string
        // without a dot stays whole because lastIndexOf gives -1.
        containString = containString.substring(containString.lastIndexOf(".") + 1);
        String stackStr = ExceptionUtils.getStackTrace(e);
        if (!needFilter) {
            return stackStr;
        }

        StringBuilder builder = new StringBuilder("+I2Exception+:" + e.getMessage() + "\n");

        // The first line is the exception's own toString line and is always kept.
        String[] tempArr = stackStr.split("\n");
        if (tempArr.length > 1) {
            builder.append(tempArr[0]).append("\n");
            for (int i = 1; i < tempArr.length; i++) {
                if (tempArr[i].contains(containString)) {
                    builder.append(tempArr[i]).append("\n");
                }
            }

        } else {
            builder.append(stackStr);
        }
        return builder.toString();
    }
}
