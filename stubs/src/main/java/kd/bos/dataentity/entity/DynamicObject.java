/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.dataentity.entity;

public class DynamicObject {
}
