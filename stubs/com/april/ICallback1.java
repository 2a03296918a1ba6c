// Stand-in for the host program's com.april package, which loads these plug-ins.
package com.april;

public interface ICallback1<R, A> {
    R execute(A a);
}
