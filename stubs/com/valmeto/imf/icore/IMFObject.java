// Stand-in for the host's metadata object framework: the base of every metadata object. It knows the
// object that contains it, its identity, whether it is new and its annotations; lists made by
// containment() are live and make their elements contained. Java serialization keeps all of it.
package com.valmeto.imf.icore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class IMFObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private IMFObject container;
	IIdentity identity;
	boolean isNew;
	final Map<String, String> annotations = new HashMap<String, String>();

	public IMFObject getContainer() {
		return container;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	protected <E> List<E> containment() {
		return new ContainmentList<E>();
	}

	private final class ContainmentList<E> extends ArrayList<E> {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean add(E e) {
			adopt(e);
			return super.add(e);
		}

		@Override
		public void add(int index, E e) {
			adopt(e);
			super.add(index, e);
		}

		@Override
		public E set(int index, E e) {
			adopt(e);
			return super.set(index, e);
		}

		@Override
		public boolean addAll(Collection<? extends E> c) {
			for (E e : c) {
				adopt(e);
			}
			return super.addAll(c);
		}

		private void adopt(E e) {
			if (e instanceof IMFObject) {
				((IMFObject) e).container = IMFObject.this;
			}
		}
	}
}
