/*
 * Empty interface that declares no methods.
 */
package cn.wellaro.zhaozhaopai;

public interface Callback {
}
