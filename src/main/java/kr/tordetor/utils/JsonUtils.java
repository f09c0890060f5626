package kr.tordetor.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.util.HashMap;
import java.util.Map;

public class JsonUtils {

  /**
   * Map To json string
   * 
   * @param <T>
   * @param map 변환할 맵
   * @return json 문자열
   */
  public static <T> String toJsonString(Map<String, T> map) {
    return toString(map);
  }

  /**
   * json string To Map
   * 
   * @param <T>
   * @param jsonString
   * @return 변환된 맵
   */
  public static <T> Map<String, T> fromJsonString(String jsonString) {
    ObjectMapper om = new ObjectMapper();
    try {
      // T is only a type variable here, so Jackson picks its default types for the values (maps,
      // lists, strings, numbers), not the caller's T.
      return om.readValue(jsonString, new TypeReference<HashMap<String, T>>() {
      });
    } catch (JsonProcessingException e) {
      // Parse errors come back unchecked, with the cause kept.
      throw new RuntimeException(e);
    }
  }

  private static String toString(Object obj) {
    ObjectMapper om = new ObjectMapper();
    try {
      return om.writeValueAsString(obj);
    } catch (JsonProcessingException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Object To Object
   * 이름으로 대/소문자 구분 안함
   * 역직렬화 시 unknown 프로퍼티 무시 하도록 설정함.
   * 
   * @param <T>
   * @param obj
   * @param valueType
   * @return 변환된 객체
   */
  public static <T> T convertToObject(Object obj, Class<T> valueType) {
    // A new mapper is built per call, so these settings apply only to this conversion.
    ObjectMapper om = JsonMapper.builder()
        .configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true)
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .build();
    // Registers every Jackson module found on the classpath, for example date and time support.
    om.findAndRegisterModules();

    try {
      return om.convertValue(obj, valueType);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }


}
