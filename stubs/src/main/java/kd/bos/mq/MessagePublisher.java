/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.mq;

public interface MessagePublisher {
    void publish(Object message);

    void close();
}
