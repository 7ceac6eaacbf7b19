// Stand-in for the 3D volume-rendering engine, which is not available here.
package com.fovia.hdrcsrv;

public interface hdrcDefines {
}
