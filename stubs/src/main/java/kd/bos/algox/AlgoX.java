/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.algox;

/** Entry point of the distributed DataSet engine; the stand-in runs jobs in-process on H2. */
public class AlgoX {
    public static JobSession createSession(String name, String description) {
        return new JobSession();
    }
}
