package com.ixtavan.wedo.common.cache;

/**
 * Key-value cache contract; in the Redis implementation the long durations are seconds.
 */
public interface CacheClient {

    /**
     * 保存Key值
     *
     * @param key      唯一标识
     * @param value    value对象
     * @param duration 时长
     */
    void set(String key, Object value, long duration);
    
    /**
     * 获取Key指定的值
     *
     * @param key 关键字
     * @return value
     */
    Object get(String key);

    /**
     * 删除指定key
     *
     * @param key 关键字
     */
    void delete(String key);

    /**
     * 判断key是否存在
     */
    Boolean exists(String key);

    /**
     * 设置redis key 如果不存在则Set
     *
     * @param duration 失效时间，单位是s
     */
    boolean setIfAbsent(String key, Object value, long duration);

    /**
     * 设置Key值
     *
     * @param key   唯一标识
     * @param value value对象
     */
    void set(String key, Object value);

    /**
     * In the Redis implementation this returns the value after incrementing.
     */
    public Long incr(String key, Long size);


    public Integer getAndSet(String key, int val);
    
    
    /**
     * The Redis implementation removes the key like delete but without the blank-key check.
     */
    public void evict(String key);

}
