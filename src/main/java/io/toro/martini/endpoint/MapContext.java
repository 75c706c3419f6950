/*
 * Keeps a context's values in the map it is given, without copying it, so every put shows in that
 * map and toString prints it; a null map is rejected.
 */
package io.toro.martini.endpoint;

import com.google.common.base.Preconditions;

import java.util.Map;

class MapContext implements Context {

  private final Map<String, Object> map;

  MapContext(Map<String, Object> map) {
    this.map = Preconditions.checkNotNull(map, "null map");
  }

  @Override
  public void put(String key, Object value) {
    map.put(key, value);
  }

  @Override
  public Object get(String key) {
    return map.get(key);
  }

  @Override
  public String toString() {
    return map.toString();
  }
}
