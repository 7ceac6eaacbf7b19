/*
 * Stand-in for the OpenJ9 JVM's diagnostics management bean interface (openj9.lang.management),
 * which only that JVM ships. DiagnosticUtils looks the bean up on the platform MBean server; on
 * other JVMs it is not registered and the heap dump reports that.
 */
package openj9.lang.management;

public interface OpenJ9DiagnosticsMXBean {

    /**
     * Asks the JVM to write a dump of the given kind (e.g. "heap") to the given file.
     * Returns the name of the file written.
     */
    String triggerDumpToFile(String dumpAgent, String fileNamePattern);
}
