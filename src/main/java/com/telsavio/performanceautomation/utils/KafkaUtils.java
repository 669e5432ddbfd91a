package com.telsavio.performanceautomation.utils;

import com.telsavio.performanceautomation.KafkaClientOptions;

import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.StringSerializer;

public class KafkaUtils {

    /**
     * Static helpers only.
     */
    private KafkaUtils() {}

    /**
     * A producer of string keys and values to the options' bootstrap server. The caller owns the
     * returned producer and must close it.
     */
    public static KafkaProducer<String, String> getProducer(KafkaClientOptions options) {
        Properties props = new Properties();
        props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, options.getBootstrapServer());
        props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        return new KafkaProducer<>(props);
    }
}
