/*
 * Stand-in for the 3D render server program a3DServer.exe, which can't be had: the separate
 * process that com.torvodor.viewer.render3d.ThreeDServer starts from
 * TorvodorApplicationDirectoryLocator.get3DserverExecutableDirectory() and watches. It renders
 * nothing (the engine's Java stand-in in com.fovia does the rest); it only stays running, its
 * arguments ignored, until the viewer stops it (Process.destroy) or its input closes.
 */
#include <unistd.h>

int main(int theArgumentCount, char **theArguments)
{
    char aBuffer[256];
    /* The viewer never writes to the server's input: the read blocks until the viewer ends. */
    while (read(0, aBuffer, sizeof(aBuffer)) > 0)
    {
    }
    return 0;
}
