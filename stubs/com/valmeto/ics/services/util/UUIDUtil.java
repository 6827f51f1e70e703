// Stand-in for the host's catalogue service: makes catalogue ids and reads the id of an object that the catalogue returned. An external name is the object's path, its parts joined by "/" (a "/" or "\" inside a part is escaped with "\").
package com.valmeto.ics.services.util;

import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.imf.icore.IObjectInfo;
import com.valmeto.metadata.services.ics.service.UUID;

import java.util.ArrayList;
import java.util.List;

public final class UUIDUtil {
	private static final String NAMESPACE = "com.valmeto.ics";

	private UUIDUtil() {
	}

	/** The external name of the path, such as "public/orders" for schema public and table orders. */
	public static String toUUIDString(List<String> path) {
		StringBuilder name = new StringBuilder();
		for (String part : path) {
			if (name.length() > 0) {
				name.append('/');
			}
			name.append(part.replace("\\", "\\\\").replace("/", "\\/"));
		}
		return name.toString();
	}

	/** The parts of an external name, the reverse of toUUIDString. */
	public static List<String> fromUUIDString(String externalName) {
		List<String> path = new ArrayList<String>();
		StringBuilder part = new StringBuilder();
		for (int i = 0; i < externalName.length(); i++) {
			char c = externalName.charAt(i);
			if (c == '\\' && i + 1 < externalName.length()) {
				part.append(externalName.charAt(++i));
			} else if (c == '/') {
				path.add(part.toString());
				part.setLength(0);
			} else {
				part.append(c);
			}
		}
		path.add(part.toString());
		return path;
	}

	public static UUID createUUID(String repository, String className, String externalName) {
		return new UUID(repository, className, externalName);
	}

	/** The id the catalogue gave the object, or null for an object that did not come from the catalogue. */
	public static UUID getUUID(Object object) {
		IObjectInfo info = IMFRuntime.getInstance().getIObjectInfo(object);
		String className = info.getAnnotation(NAMESPACE, "className");
		return className == null ? null
				: new UUID(info.getAnnotation(NAMESPACE, "repository"), className, info.getAnnotation(NAMESPACE, "externalName"));
	}

	/** Records on the object the id the catalogue gives it. */
	public static void setUUID(Object object, UUID uuid) {
		IObjectInfo info = IMFRuntime.getInstance().getIObjectInfo(object);
		info.setAnnotation(NAMESPACE, "repository", uuid.getRepository());
		info.setAnnotation(NAMESPACE, "className", uuid.getClassName());
		info.setAnnotation(NAMESPACE, "externalName", uuid.getObjectExternalName());
	}
}
