/*
 * Empty abstract type with no members, fields or methods.
 */
package cn.wellaro.zhaozhaopai;

public abstract class AbstractHolder {}
