/*
 * Stand-in for the mobile ads SDK under the shrunk names the app uses (an ad service, not
 * rebuilt): no ad ever loads, and listeners hear so on the main thread.
 * AdSize; l is the banner size the app uses.
 */
package b.d.b.c.a;

public class f_2 {
    public static final f_2 l = new f_2(320, 50);
    public final int width, height;

    public f_2(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
