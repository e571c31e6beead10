/*
 * Holds an entity id string, with a type parameter that tells which entity class the id belongs
 * to. valueOf returns null for null input, returns one of three shared instances when the input
 * equals the id string of that instance, and otherwise builds a new instance.
 */
package com.norsato.tern;

/**
 * id类型，具有类型提示，哪一个实体的ID。
 *
 * @param <E> 实体类型
 */
public final class WhoId<E> {
	public static final WhoId<?> _empty = new WhoId<Object>("", Object.class);
	public static final WhoId<?> _zero = new WhoId<Object>("0", Object.class);
	public static final WhoId<?> _zero8 = new WhoId<Object>("00000000", Object.class);

	@SuppressWarnings("unchecked")
	public static <E> WhoId<E> valueOf(Class<E> classOf, String id) {
		return id == null ? null
				: id.length() == 0 ? (WhoId<E>) _empty
						: 1 == id.length() && _zero.id.equals(id) ? (WhoId<E>) _zero
								: (8 == id.length() && _zero8.id.equals(id)) ? (WhoId<E>) _zero8
										: new WhoId<E>(id, classOf);
	}

	/**
	 * The id exactly as passed in; toString and getId both return it.
	 */
	public final String id;

	private WhoId(String id, Class<E> classOf) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		return id;
	}
}
