/*
 * Implements CacheClient as the Spring service bean named defaultCache, on top of a RedisTemplate
 * injected by bean name. Each method that reaches Redis first passes the caller's key through
 * genRedisKeyPrefix, so stored keys sit under a configured prefix. Plain reads and writes go
 * through opsForValue. incr and getAndSet instead run callbacks on the raw connection and
 * serialize key and value themselves with the template's string serializer. Durations in the
 * interface methods are seconds; only the extra four-argument set lets the caller pick the unit.
 */
package com.ixtavan.wedo.common.cache.redis.service.impl;

import com.ixtavan.wedo.common.cache.CacheClient;
import com.ixtavan.wedo.common.util.PropertiesReader;

import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.stereotype.Service;

@Service("defaultCache")
public class RedisClientImpl implements CacheClient {

    /**
     * Shared by all operations; the setter below replaces it for every later call.
     */
    @Resource(name = "redisTemplate")
    private RedisTemplate<String, Object> businessRedisTemplate;


    public RedisTemplate<String, Object> getBusinessRedisTemplate() {
		return businessRedisTemplate;
	}

	public void setBusinessRedisTemplate(RedisTemplate<String, Object> businessRedisTemplate) {
		this.businessRedisTemplate = businessRedisTemplate;
	}

    /**
     * Not declared by CacheClient. A blank key (null, empty or whitespace) returns without writing
     * anything.
     */
    public void set(String key, Object value, long timeout, TimeUnit unit) {
        if (StringUtils.isBlank(key)) {
            return;
        }
        ValueOperations<String, Object> valueops = businessRedisTemplate.opsForValue();
        valueops.set(genRedisKeyPrefix(key), value, timeout, unit);
    }

    @Override
    public Object get(String key) {
        // A blank key gives null without a Redis call, the same result as a key that does not
        // exist.
        if (StringUtils.isBlank(key)) {
            return null;
        }
        ValueOperations<String, Object> valueops = businessRedisTemplate.opsForValue();
        return valueops.get(genRedisKeyPrefix(key));
    }

    @Override
    public void delete(String key) {
        if (StringUtils.isBlank(key)) {
            return;
        }
        businessRedisTemplate.delete(genRedisKeyPrefix(key));
    }


    @Override
    public Boolean exists(String key) {
        if (StringUtils.isBlank(key)) {
            return false;
        }
        return businessRedisTemplate.hasKey(genRedisKeyPrefix(key));
    }


    @Override
    public boolean setIfAbsent(String key, Object value, long timeout) {
        ValueOperations<String, Object> valueops = businessRedisTemplate.opsForValue();
        key = genRedisKeyPrefix(key);
        // The expiry is set only when this call created the key, so an existing key keeps its own
        // lifetime.
        // key already carries the prefix here
        boolean result = valueops.setIfAbsent(key, value, timeout, TimeUnit.SECONDS);
        return result;
    }

    @Override
    public void set(String key, Object value, long timeout) {
        ValueOperations<String, Object> valueops = businessRedisTemplate.opsForValue();
        valueops.set(genRedisKeyPrefix(key), value, timeout, TimeUnit.SECONDS);
    }

    @Override
    public void set(String key, Object value) {
        // No expiry is set, so the entry stays until it is deleted.
        ValueOperations<String, Object> valueops = businessRedisTemplate.opsForValue();
        valueops.set(genRedisKeyPrefix(key), value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Long incr(final String key, final Long size) {
        final RedisSerializer<String> serializer = businessRedisTemplate.getStringSerializer();
        // Works on the raw connection; the key goes through the string serializer and Redis INCRBY
        // treats a missing key as 0 before adding size.
        long val = (long) businessRedisTemplate.execute(new RedisCallback<Long>() {
            @Override
            public Long doInRedis(RedisConnection connection) throws DataAccessException {
                byte[] keyArr = serializer.serialize(genRedisKeyPrefix(key));
                // For example, with 7 stored and size 3, INCRBY stores and returns 10; the reply
                // is turned back into a long through its string form.
                Object value = connection.incrBy(keyArr, size);
                return Long.parseLong(value.toString());
            }
        });
        return val;
    }


    @Override
    @SuppressWarnings("unchecked")
    public Integer getAndSet(final String key, final int val) {
        final RedisSerializer<String> serializer = businessRedisTemplate.getStringSerializer();
        String old = businessRedisTemplate.execute(new RedisCallback<String>() {
            @Override
            public String doInRedis(RedisConnection connection) throws DataAccessException {
                byte[] keyArr = serializer.serialize(genRedisKeyPrefix(key));
                // The int is stored as its decimal string, e.g. 42 becomes "42", and GETSET
                // returns the previous bytes, or null when the key was absent.
                byte[] valArr = serializer.serialize(val + "");
                byte[] retVal = connection.getSet(keyArr, valArr);
                return serializer.deserialize(retVal);
            }
        });
        // With "7" stored and val 9, the key now holds "9" and 7 is returned; a previous value
        // that is not a decimal integer makes Integer.valueOf throw NumberFormatException.
        return old == null ? null : Integer.valueOf(old);
    }

    @Override
    public void evict(String key) {
        // Same deletion as delete, but without its blank-key check.
        businessRedisTemplate.delete(genRedisKeyPrefix(key));
    }

  
    /**
     * Reads redis.key.prefix from the redis properties on every call and prepends it, e.g. prefix
     * "app:" and key "user_1" give "app:user_1".
     */
    String genRedisKeyPrefix(String dataKey) {
        String prefixKey = PropertiesReader.getValue("redis", "redis.key.prefix");
        return prefixKey + dataKey;
    }

}
