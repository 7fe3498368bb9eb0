/*
 * Wraps a query result as the AddBatchIterator that `DefaultAddBatch` walks. `next` advances the
 * cursor, `putData` copies the current row into a Properties object supplied by the caller, and
 * `close` releases the cursor. The instance form keeps the raw input and reads it as a result set
 * only when it is one.
 */
package jupiter.mass.log.updator;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.db.eMsResultSet;

public class AddBatchIteratorFactory {
	private static final Logger log = LoggerFactory.getLogger(AddBatchIteratorFactory.class);

	/**
	 * Any other input type yields null instead of an exception, as does a failure while building
	 * the adapter, which is only logged.
	 */
	public static AddBatchIterator getInstance(final Object readData) {
		try {
			if (readData instanceof eMsResultSet) {
				return new AddBatchIterator<eMsResultSet>() {
					eMsResultSet resultSet = (eMsResultSet) readData;

					@Override
					public boolean next() throws Exception {
						return resultSet.next();
					}

					@Override
					public eMsResultSet getIterator() {
						return resultSet;
					}

					@Override
					public void close() {
						resultSet.close();
					}

					@Override
					public void putData(Object data) throws Exception {
						resultSet.putToMap((Properties)data, false);
					}
				};
			} else {
				return null;
			}
		} catch (Exception e) {
			log.error("batch Iterator error", e);
			return null;
		}

	}

	public Object iteratorData;
	private eMsResultSet rs;

	public AddBatchIteratorFactory(Object readData) {
		iteratorData = readData;
		if (readData instanceof eMsResultSet) {
			rs = (eMsResultSet) readData;
		}
	}

	public boolean next() throws Exception {
		return rs.next();
	}

}
