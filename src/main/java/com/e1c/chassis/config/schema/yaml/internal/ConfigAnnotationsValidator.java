package com.e1c.chassis.config.schema.yaml.internal;

import com.e1c.chassis.config.schema.TypedConfigException;
import com.e1c.chassis.config.schema.ValidationResult;
import com.e1c.chassis.config.schema.yaml.internal.utils.ReflectionUtils;
import com.e1c.chassis.config.schema.yaml.internal.utils.TypeUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Класс для проверки наличия методов с аннотациями валидации
 * у классов секций конфига, проверка у всех классов идет вглубь
 * Сами классы, методы и наличие аннотаций находятся через reflection
 *
 * @param <C> - класс описания конфигурации
 */
public class ConfigAnnotationsValidator<C>   {

	/**
	 * Функция проверяет наличие методов с аннотациями валидации
	 * у классов секций конфига
	 *
	 * @param config - конфиг из валидации спеки секции
	 * @return список проблем с секцией
	 */
	public List<YamlConfigItemInfo> validateConfig(C config) {
            List<YamlConfigItemInfo> errorInfos = new ArrayList<>();
            final List<AnnotationInfo> annotationInfos = new ArrayList<>();
            collectAnnotations(config, annotationInfos);

            for(AnnotationInfo annotationInfo : annotationInfos) {
                try {
                    // Each method is invoked with no arguments. It must return a ValidationResult
                    // or null; any other type throws ClassCastException.
                    Object validationResultObj = annotationInfo.getMethod().invoke(annotationInfo.getObject());
                    // A null result means the method found no errors.
                    if(validationResultObj == null) {
                        continue;
                    }
                    ValidationResult validationResult = (ValidationResult)validationResultObj;
                    errorInfos.addAll(validationResult.getValidationErrors()
                            .stream()
                            .map(YamlConfigItemInfo::new)
                            .collect(Collectors.toList()));
                } catch (IllegalAccessException e) {
                    // An access failure aborts the whole validation. An exception thrown inside a
                    // validation method is different: it becomes a single error entry and the
                    // remaining methods still run.
                    throw new TypedConfigException(e);
                } catch (InvocationTargetException e) {
                    String message = annotationInfo.getObject().getClass().getSimpleName() + "."
                            + annotationInfo.getMethod().getName();
                    // The entry reads "<SimpleClassName>.<methodName>: <cause message>". If the
                    // cause has no message, the text ends in "null".
                    YamlConfigItemInfo info = new YamlConfigItemInfo(message + ": " + e.getCause().getMessage());
                    errorInfos.add(info);
                }
            }

            return errorInfos;
        }

        /**
         * Функция позволяет пройти по всей конфигурации и собрать все методы с аннотациями
         * валидации
         *
         * @param obj - объект конфигурации
         * @param result - список с выходными данными
         */
        private void collectAnnotations(Object obj, List<AnnotationInfo> result) {
            // Each call starts with an empty visited set.
            collectAnnotationsInternal(obj, result, new HashSet<>());
        }

        /**
         * Приватное тело {@link ConfigAnnotationsValidator#collectAnnotations(Object, List)}
         *
         * @param obj - объект конфигурации
         * @param result - список с выходными данные
         * @param visitedObjects - множество ранее посещенных объектов
         */
        private void collectAnnotationsInternal(Object obj, List<AnnotationInfo> result,
                                                Set<Object> visitedObjects) {

            //Если данный объект был ранее посещён, то заходить в него не надо, потому что мы можем
            //крутиться по циклу и получить stackoverflow
            if(obj == null || visitedObjects.contains(obj)) {
                // The visited check uses equals and hashCode, so two distinct but equal objects
                // are walked only once.
                return;
            }

            visitedObjects.add(obj);

            // Lists and maps are walked element by element. Arrays and other collections, such as
            // sets, are skipped entirely.
            if(TypeUtils.isList(obj.getClass())) {
                final List<?> list = (List<?>)obj;
                collectList(list, result, visitedObjects);
                return;
            } else if(TypeUtils.isMap(obj.getClass())) {
                Map<?, ?> map = (Map<?,?>)obj;
                collectMap(map, result, visitedObjects);
                return;
            } else if (TypeUtils.isArray(obj.getClass())){
                return;
            } else if(TypeUtils.isCollection(obj.getClass())) {
                return;
            } else if (TypeUtils.isEmbeddedConfigClassWoListSetMap(obj.getClass())) {
                // List elements and map values of embedded types, such as byte sizes, have no
                // validation methods, as for fields below.
                return;
            } else if (obj.getClass().getPackage() != null
                    && (obj.getClass().getPackage().getName().startsWith("java.")
                    || obj.getClass().getPackage().getName().startsWith("javax."))) {
                return;
            }


            // The reflection calls run inside doPrivileged, so they use this code's own
            // permissions when a security manager is active.
            final List<Method> annotatedMethods = AccessController.doPrivileged(
            	(PrivilegedAction<List<Method>>) () -> ReflectionUtils.getValidateAnnotationMethods(obj.getClass()));

            // Methods are only collected here. None is invoked until the whole object graph has
            // been walked.
            result.addAll(
                    annotatedMethods.stream()
                            .map(method -> new AnnotationInfo(obj, method))
                            .collect(Collectors.toList())
            );

            final Field[] fields = AccessController.doPrivileged((PrivilegedAction<Field[]>) () -> ReflectionUtils.getFields(obj.getClass()));
            for(Field field : fields) {
                // Makes private fields readable by field.get.
                AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
                	field.setAccessible(true);
                	return null;
                });
                Object fieldValue;
                try {
                    fieldValue = field.get(obj);
                } catch (IllegalAccessException e) {
                    throw new TypedConfigException(e);
                }

                // Null fields and array fields are skipped.
                if(fieldValue == null || TypeUtils.isArray(fieldValue.getClass())) {
                    continue;
                }

                if(TypeUtils.isList(fieldValue.getClass())) {
                    final List<?> list = (List<?>)fieldValue;
                    collectList(list, result, visitedObjects);
                } else if (!TypeUtils.isCollection(fieldValue.getClass())) {
                    //Функция может быть рекурсивной, когда класс имеет такое же поле, как его тип
                    //если не найти класс, который не зависим от результируюего дерева, то она может привести
                    //к переполнению стека

                	if (!TypeUtils.isEmbeddedConfigClassWoListSetMap(fieldValue.getClass())) {
                		collectAnnotationsInternal(fieldValue, result, visitedObjects);
                	} else if (TypeUtils.isMap(fieldValue.getClass())) {
                		Map<?, ?> map = (Map<?,?>)fieldValue;
                    	collectMap(map, result, visitedObjects);
                	}
                }
            }
        }

        /**
         * Функция позволяет пройти все листы верхней структуры конфига, для поиска вложенных аннотаций
         *
         * @param list - лист с данными
         * @param result - список с аннотациями, которые прорендерелись ранее
         * @param visitedObjects - лист с объектами, которые были ранее посещены
         */
        private void collectList(List<?> list, List<AnnotationInfo> result,
                                 Set<Object> visitedObjects) {

            // Has no effect when collectAnnotationsInternal already added the list. When a list
            // field is reached directly, this is what marks the list visited.
            visitedObjects.add(list);

            for (Object listObj : list) {
                collectAnnotationsInternal(listObj, result, visitedObjects);
            }
        }

        /**
         * Функция позволяет пройти все map struct верхней структуры конфига, для поиска вложенных аннотаций
         *
         * @param map        - map с информацией
         * @param result     - список с аннотациями, которые прорендерелись ранее
         * @param visitedObjects - лист с объектами, которые были ранее посещены
         */
        private void collectMap(Map<?, ?> map, List<AnnotationInfo> result,
                Set<Object> visitedObjects) {

            // Marks the map itself as visited. Its entries are not tracked here.
            visitedObjects.add(map);

            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // Values are walked with the shared visited set, as list elements are.
                collectAnnotationsInternal(entry.getValue(), result, visitedObjects);
            }
        }

        /**
         * Структра, которая позволяет, используя рефлексию, найти все аннотации,
         * которые нужны для проверки конфигурации
         */
        private static final class AnnotationInfo {


                private Object object;

                private Method method;

                private AnnotationInfo(Object obj, Method method) {
                        this.object = obj;
                        this.method = method;
                }

                public Object getObject() {
                        return object;
                }

                public Method getMethod() {
                        return method;
                }

                /**
                 * Two entries are equal when they pair equal objects with the same method.
                 */
                @Override
                public boolean equals(Object o) {
                        if (this == o) return true;
                        if (!(o instanceof AnnotationInfo)) return false;
                        AnnotationInfo that = (AnnotationInfo) o;
                        return Objects.equals(object, that.object) &&
                                Objects.equals(method, that.method);
                }

                @Override
                public int hashCode() {
                        return Objects.hash(object, method);
                }
        }
}
