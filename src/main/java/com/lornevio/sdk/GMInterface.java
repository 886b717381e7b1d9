/*
 * Declares GMPayResult, a callback with one success and one error method.
 */
package com.lornevio.sdk;

public class GMInterface {
    public interface GMPayResult{
        void OnSuccess(Object r);
        void OnError(String r);
    }
}
