/*
 * Stores a channel as files: each Writer serializes rows into a hidden temp file and renames it
 * into a visible part on close. The Reader lists the visible parts at open, streams them in name
 * order and deletes the whole folder at close. Writer and Reader share only the folder and the
 * part format, so a reader sees only parts whose writers closed before its open.
 */
package kd.bos.algox.datachannel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.util.ConfigurationUtil;

/**
 * A channel in a folder of its own: each writer writes one part file, holding the row meta, the
 * rows as value arrays and a null at the end. A part gets its final name "part-*" only when its
 * writer closes, so readers see whole parts only.
 */
class FileChannel {

	private static final String PART = "part-";

	/**
	 * Reading back accepts only the row meta and the value types that rows carry.
	 */
	private static final ObjectInputFilter FILTER = ObjectInputFilter.Config.createFilter(
			"java.lang.*;java.math.*;java.util.Date;java.sql.Timestamp;kd.bos.algo.RowMeta;kd.bos.algo.Field;kd.bos.algo.DataType;!*");

	private FileChannel() {
	}

	/**
	 * The channel's folder, under the setting algox.datachannel.dir (by default algox-datachannel
	 * in the JVM's temp dir).
	 */
	static Path folder(String name) {
		// Read on every call, so writers and readers of one channel find the same folder only
		// under the same setting.
		String root = ConfigurationUtil.getString("algox.datachannel.dir",
				Paths.get(System.getProperty("java.io.tmpdir"), "algox-datachannel").toString());
		return Paths.get(root, name);
	}

	private static AlgoException fail(Path folder, Exception e) {
		return new AlgoException("Data channel failed: " + folder, e);
	}

	static class Writer implements ChannelRowOutput {

		private final Path folder;

		private Path tmp;

		private ObjectOutputStream out;

		private int fieldCount;

		private int count;

		Writer(Path folder) {
			this.folder = folder;
		}

		@Override
		public void open(RowMeta rowMeta) {
			fieldCount = rowMeta.getFieldCount();
			try {
				Files.createDirectories(folder);
				// Temp names begin with ".part-", so the reader's startsWith("part-") filter skips
				// them while they are being written.
				tmp = Files.createTempFile(folder, "." + PART, ".tmp");
				out = new ObjectOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp)));
				out.writeObject(rowMeta);
			} catch (IOException e) {
				throw fail(folder, e);
			}
		}

		@Override
		public void write(Row row) {
			Object[] values = new Object[fieldCount];
			for (int i = 0; i < fieldCount; i++) {
				values[i] = row.get(i);
			}
			try {
				out.writeObject(values);
				// The stream keeps every object written until a reset.
				if (++count % 1000 == 0) {
					// Reset after rows 1000, 2000 and so on; objects written later are sent in
					// full, not as back-references to earlier ones.
					out.reset();
				}
			} catch (IOException e) {
				throw fail(folder, e);
			}
		}

		@Override
		public void close() {
			if (out == null) {
				return;
			}
			try {
				// The null is the end marker the Reader looks for in each part.
				out.writeObject(null);
				out.close();
				String name = tmp.getFileName().toString();
				// Strips the leading dot and the ".tmp" suffix, e.g. ".part-123.tmp" becomes
				// "part-123"; the atomic move makes the part appear whole or not at all.
				Files.move(tmp, folder.resolve(name.substring(1, name.length() - ".tmp".length())),
						StandardCopyOption.ATOMIC_MOVE);
			} catch (IOException e) {
				throw fail(folder, e);
			}
		}

	}

	static class Reader implements ChannelInput {

		private final String id;

		private final Path folder;

		private Iterator<Path> parts;

		private ObjectInputStream in;

		private RowMeta rowMeta;

		private Object[] next;

		Reader(String id, Path folder) {
			this.id = id;
			this.folder = folder;
		}

		@Override
		public void open() {
			if (!Files.isDirectory(folder)) {
				throw new AlgoException("Data channel not found: " + id);
			}
			try (Stream<Path> files = Files.list(folder)) {
				// The parts are listed once, here; a part renamed in after this open is not read,
				// and name order fixes the reading order.
				parts = files.filter(p -> p.getFileName().toString().startsWith(PART)).sorted()
						.collect(Collectors.toList()).iterator();
			} catch (IOException e) {
				throw fail(folder, e);
			}
		}

		@Override
		public boolean hasNext() {
			try {
				// Loops so that a part holding only its end marker is passed over.
				while (next == null) {
					if (in == null) {
						if (!parts.hasNext()) {
							return false;
						}
						in = new ObjectInputStream(new BufferedInputStream(Files.newInputStream(parts.next())));
						// Set before the first readObject, since the filter must be in place
						// before any object is read.
						in.setObjectInputFilter(FILTER);
						// Each part carries its own row meta, and its rows are built with that
						// meta.
						rowMeta = (RowMeta) in.readObject();
					}
					next = (Object[]) in.readObject();
					if (next == null) {
						in.close();
						in = null;
					}
				}
				return true;
			} catch (IOException | ClassNotFoundException e) {
				throw fail(folder, e);
			}
		}

		@Override
		public Row next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			// hasNext has filled next; clearing it lets the following hasNext read ahead.
			Row row = RowFactory.createRow(rowMeta, next);
			next = null;
			return row;
		}

		/**
		 * Deletes the channel's folder.
		 */
		@Override
		public void close() {
			// Not opened, or already closed: nothing to delete.
			if (parts == null) {
				return;
			}
			try {
				if (in != null) {
					in.close();
					in = null;
				}
				// Files go first because Files.delete fails on a folder that is not empty.
				try (Stream<Path> files = Files.list(folder)) {
					for (Path file : (Iterable<Path>) files::iterator) {
						Files.delete(file);
					}
				}
				Files.delete(folder);
				parts = null;
			} catch (IOException e) {
				throw fail(folder, e);
			}
		}

	}

}
