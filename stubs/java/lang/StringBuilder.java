// Build stub, compile time only: javac turns string concatenation in Java 8 class files into StringBuilder
// calls, a class CLDC 1.1 lacks. Main code is compiled against this signature; the host (MicroEmulator on
// Java SE) runs it with Java SE's own StringBuilder. It is never packed into the game's jar.
package java.lang;

public final class StringBuilder {

    public StringBuilder() {
    }

    public StringBuilder(String s) {
    }

    public native StringBuilder append(String s);

    public native StringBuilder append(Object o);

    public native StringBuilder append(char c);

    public native StringBuilder append(int i);

    public native StringBuilder append(long l);

    public native StringBuilder append(boolean b);

    public native String toString();
}
