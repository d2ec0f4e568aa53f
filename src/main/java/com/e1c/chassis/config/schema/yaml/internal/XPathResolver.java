package com.e1c.chassis.config.schema.yaml.internal;

import com.e1c.chassis.config.schema.yaml.internal.utils.TypeUtils;

import java.util.List;
import java.util.Map;

/**
 * Механизм дла поиска нужного элемента в конфигурационном файле по пути
 */
public class XPathResolver {

	/**
	 * Получает объект из структуры конфигурационного файла
	 * @param xpath путь к требуемому элементу 
	 * @param config корневой элемент конфигурационного файла
	 * @return Объект является либо property
	 * 			либо property group. В случае, если он не найден, то null
	 * @throws XPathResolvingException если индекс элемента списка в пути некорректен
	 */
	public Object resolve(String xpath, PropertyGroup config) 
			throws XPathResolvingException{
		
		// "/root/a/b" becomes ["a", "b"]; the first segment is dropped whatever its name.
		String[] parts = splitByParts(xpath);

		// "/root/" or "/root" leaves a single empty part and resolves to config itself.
		if (parts.length == 1 && parts[0].equals("")) {
			return config;
		}
		
		Object resolved = config;
		for (int i = 0; i < parts.length; i++) {
			
			if (resolved == null) {
				return null;
			}
			
			String part = parts[i];
			// Empty segments, e.g. from "//", are skipped.
			if (part.equals("")) {
				continue;
			}
			
			if (TypeUtils.isProperty(resolved.getClass())) {
				
				Object value = ((Property) resolved).asProperty().getValue();
				
				if (value == null) {
					return null;
				}

				if (TypeUtils.isList(value.getClass())) {
					List<IConfigurable> list = (List<IConfigurable>) value;
					// A list or map reached at the last segment is returned raw, not as one of its
					// elements.
					if (i >= (parts.length - 1)) {
						// Это последний элемент пути - это лист (свойство)
						// После него нет group
						return value;
					}
					// The segment must carry a bracketed index, e.g. "[2]" or "item[2]" gives 2.
					int index = getIndex(part);
					if (index < 0 || index >= list.size()) {
						throw new XPathResolvingException("List index is out of range, part: " + part
								+ ", size: " + list.size());
					}
					resolved = list.get(index);
				} else if (TypeUtils.isMap(value.getClass())) {
					Map<?, IConfigurable> map = (Map<?, IConfigurable>) value;
					if (i >= (parts.length - 1)) {
						// Это последний элемент пути - это лист (свойство)
						// После него нет group
						return value;
					}
					// A map step consumes two segments and looks the key up as a String, so
					// non-String keys are never found.
					String key = parts[i + 1];
					resolved = map.get(key);
					++i;
				} else {
					// Below a plain value there are no elements.
					return null;
				}
				
			} else {
				PropertyGroup group = ((PropertyGroup) resolved).asPropertyGroup();
				// Takes the first direct child with that name, whether group or property.
				resolved = group.getConfigurable(part);
			}
		}

		return resolved;
	}

	private int getIndex(String part) {
		int startIndex = part.indexOf("[");
		if (startIndex == -1) {
			throw new XPathResolvingException("Path in list element has no index, value: " + part);
		}
		int endIndex = part.indexOf("]");
		if (endIndex == -1) {
			throw new XPathResolvingException("Path in list element has no index, value: " + part);
		}
		String indexStr = part.substring(startIndex + 1, endIndex);
		try {
			return Integer.parseInt(indexStr);
		} catch (NumberFormatException e) {
			throw new XPathResolvingException("Failed to convert list index to integer, "
					+ "part: " + part + ", index: " + indexStr);
		}
	}
	
	/**
	 * Разбивает путь на части, отбрасывая корневой элемент
	 * @param xpath путь
	 * @return части пути
	 */
	private String[] splitByParts(String xpath) {
		// Пропускает первый слеш
		int index = xpath.indexOf("/", 1);
		// Убирает всё что раньше корневого
		String xPathWithoutRoot = index == -1 ? "" : xpath.substring(index + 1);
		return xPathWithoutRoot.split("/");
	}

}
