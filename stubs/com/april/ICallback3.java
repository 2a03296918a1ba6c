// Stand-in for the host program's com.april package, which loads these plug-ins.
package com.april;

public interface ICallback3<R, A, B, C> {
    R execute(A a, B b, C c);
}
