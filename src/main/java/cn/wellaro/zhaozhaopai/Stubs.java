package cn.wellaro.zhaozhaopai;

/**
 * Holds a single static method whose body is empty.
 */
public abstract class Stubs {

   public static void doNothing() {
   }
}
