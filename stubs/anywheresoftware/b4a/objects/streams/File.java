// Stand-in for the B4A runtime's File object (not served by any registry): files and UTF-8 text streams.
package anywheresoftware.b4a.objects.streams;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Opens plain java.io files under the external storage root, and reads and writes text as UTF-8.
 * In this stub, dir and fileName are simply joined into one path.
 */
public class File {
	public String getDirRootExternal() {
		return Environment.getExternalStorageDirectory().toString();
	}

	public boolean Exists(String dir, String fileName) {
		return new java.io.File(dir, fileName).exists();
	}

	public StreamWrapper<InputStream> OpenInput(String dir, String fileName) throws IOException {
		return new StreamWrapper<>(new FileInputStream(new java.io.File(dir, fileName)));
	}

	public StreamWrapper<OutputStream> OpenOutput(String dir, String fileName, boolean append) throws IOException {
		return new StreamWrapper<>(new FileOutputStream(new java.io.File(dir, fileName), append));
	}

	/** An opened stream, as getObject() hands it on. */
	public static class StreamWrapper<T> {
		private final T stream;

		StreamWrapper(T stream) {
			this.stream = stream;
		}

		public T getObject() {
			return stream;
		}
	}

	public static class TextReaderWrapper {
		private BufferedReader reader;

		public void Initialize(InputStream in) {
			reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		}

		public boolean IsInitialized() {
			return reader != null;
		}

		/** The next line, or null at the end. */
		public String ReadLine() throws IOException {
			return reader.readLine();
		}

		public void Close() throws IOException {
			reader.close();
		}
	}

	public static class TextWriterWrapper {
		private Writer writer;

		public void Initialize(OutputStream out) {
			writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		}

		public void WriteLine(String text) throws IOException {
			writer.write(text + "\n");
		}

		public void Close() throws IOException {
			writer.close();
		}
	}
}
