/*
 * Envelope for API replies, with read-only getters for the status code, message, typed data and
 * the point block.
 */
package com.veldazo.library.net.response;

import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * 接口返回的外层结构 {code, msg, data, point}
 */
@ModuleAnnotation("library")
public class BaseResponse<T> {
    private int code;
    private String msg;
    private T data;
    private Point point;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    public Point getPoint() {
        return point;
    }

    /**
     * 本次请求获得的积分
     */
    @ModuleAnnotation("library")
    public static class Point {
        /**
         * Points earned by the request; 0 if never assigned.
         */
        private int point;

        public int getPoint() {
            return point;
        }
    }
}
