/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.mq;

public interface MessageAcker {
    void ack(String messageId);

    void discard(String messageId);
}
