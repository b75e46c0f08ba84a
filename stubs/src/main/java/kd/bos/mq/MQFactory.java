/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.mq;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.trace.Tracer;

/** In-process MQ: a published message is handed, in publishing order on one delivery thread, to the
 * consumer registered for the queue in the classpath file mq-consumers.properties (queue=consumer
 * class), each in a new trace span; ack/discard are no-ops. */
public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();
    private static final ExecutorService DELIVERY = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "mq-delivery");
        t.setDaemon(true);
        return t;
    });

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                MessageConsumer consumer = consumer(queue);
                if (consumer == null) {
                    return;
                }
                MessageAcker acker = (MessageAcker) Proxy.newProxyInstance(MessageAcker.class.getClassLoader(),
                        new Class<?>[]{MessageAcker.class}, (p, m, a) -> null);
                DELIVERY.execute(() -> {
                    Tracer.startSpan();
                    consumer.onMessage(message, UUID.randomUUID().toString(), false, acker);
                });
            }

            @Override
            public void close() {
            }
        };
    }

    private static MessageConsumer consumer(String queue) {
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("mq-consumers.properties")) {
            if (in == null) {
                return null;
            }
            Properties p = new Properties();
            p.load(in);
            String cls = p.getProperty(queue);
            return cls == null ? null : (MessageConsumer) Class.forName(cls.trim()).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
