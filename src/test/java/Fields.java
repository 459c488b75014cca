/*
 * Finds a field by name on an object's class or its superclasses and reads it; passing a Class
 * reads a static field, with a null receiver.
 */
import java.lang.reflect.Field;

/** Reads and writes the running game's private fields. */
final class Fields {
	private Fields() {
	}

	static Object get(Object owner, String name) {
		try {
			return field(owner instanceof Class ? (Class<?>) owner : owner.getClass(), name).get(owner instanceof Class ? null : owner);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Class<?> type, String name) {
		// Walks up from the given class so that fields declared in a superclass are found too; a
		// name found nowhere fails the test.
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new AssertionError("no field " + name);
	}
}
