/*
 * Request kinds passed along with HTTP calls; only LOGIN exists.
 */
package cn.com.obrevan.api.constant;

public enum MethodType {
    LOGIN
}
