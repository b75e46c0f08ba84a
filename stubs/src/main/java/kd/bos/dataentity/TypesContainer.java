/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.dataentity;

public class TypesContainer {
}
