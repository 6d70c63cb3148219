/*
 * Builds the application's Spring context from the bean methods below: a JDBC data source read
 * from the config properties, a schema initializer, JDBC templates and a transaction manager that
 * all share that data source, and a Redis template over a Jedis connection from the redis
 * properties. The component scan over com.ixtavan adds the other beans, among them the
 * "defaultCache" CacheClient that main looks up. main opens the context in try-with-resources, so
 * the context is closed once the example job ends.
 */
package com.ixtavan.wedo;

import com.ixtavan.wedo.common.cache.CacheClient;
import com.ixtavan.wedo.common.util.PropertiesReader;

import javax.sql.DataSource;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.JdkSerializationRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.DataSourceInitializer;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The program's start: one Spring context over MariaDB and Redis with every DAO and service of the
 * numbered folders. Settings come from config.properties and redis.properties.
 */
@Configuration
@ComponentScan("com.ixtavan")
@EnableTransactionManagement
public class WedoApplication {

    @Bean
    public DataSource dataSource() {
        return new DriverManagerDataSource(PropertiesReader.getValue("config", "jdbc.url"),
                PropertiesReader.getValue("config", "jdbc.username"), PropertiesReader.getValue("config", "jdbc.password"));
    }

    /**
     * Creates the databases and tables that are missing when the context starts.
     */
    @Bean
    public DataSourceInitializer schemaInitializer(DataSource dataSource) {
        DataSourceInitializer initializer = new DataSourceInitializer();
        initializer.setDataSource(dataSource);
        // The populator runs the statements of schema.sql from the classpath when this bean
        // initializes, and by default a failing statement stops the context from starting.
        initializer.setDatabasePopulator(new ResourceDatabasePopulator(new ClassPathResource("schema.sql")));
        return initializer;
    }

    @Bean
    public JdbcTemplate jdbcTemplate(DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }

    @Bean
    public NamedParameterJdbcTemplate namedParameterJdbcTemplate(DataSource dataSource) {
        return new NamedParameterJdbcTemplate(dataSource);
    }

    @Bean
    public DataSourceTransactionManager transactionManager(DataSource dataSource) {
        return new DataSourceTransactionManager(dataSource);
    }

    @Bean
    public JedisConnectionFactory redisConnectionFactory() {
        // A redis.port that is not a whole number makes parseInt throw, and the context fails to
        // start.
        return new JedisConnectionFactory(new RedisStandaloneConfiguration(PropertiesReader.getValue("redis", "redis.host"),
                Integer.parseInt(PropertiesReader.getValue("redis", "redis.port"))));
    }

    @Bean
    public RedisTemplate<String, Object> redisTemplate(JedisConnectionFactory redisConnectionFactory) {
        RedisTemplate<String, Object> template = new RedisTemplate<String, Object>();
        template.setConnectionFactory(redisConnectionFactory);
        // Keys are stored as plain strings, while values go through Java serialization, so each
        // cached object must implement Serializable.
        template.setKeySerializer(new StringRedisSerializer());
        template.setValueSerializer(new JdkSerializationRedisSerializer());
        return template;
    }

    public static void main(String[] args) {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(WedoApplication.class)) {
            // The example job: keep a value in the Redis cache and read it back.
            CacheClient cache = context.getBean("defaultCache", CacheClient.class);
            // Argument one names the key and argument two the value; with no arguments the key is
            // "example", the value is "hello", and the counter lives under "example_visits".
            String key = args.length > 0 ? args[0] : "example";
            cache.set(key, args.length > 1 ? args[1] : "hello", 60);
            System.out.println(key + " = " + cache.get(key) + ", visits = " + cache.incr(key + "_visits", 1L));
        }
    }
}
