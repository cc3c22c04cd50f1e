// Stand-in for the B4J runtime: files and folders on java.io. Paths are used as given; the assets
// folder is read from the classpath.
package anywheresoftware.b4a.objects.streams;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;

public class File {
    private static final String ASSETS = "AssetsDir";

    public String getDirApp() {
        return System.getProperty("user.dir");
    }

    public String getDirAssets() {
        return ASSETS;
    }

    public boolean Exists(String dir, String name) {
        return new java.io.File(dir, name).exists();
    }

    public void Copy(String dir1, String name1, String dir2, String name2) throws IOException {
        try (InputStream in = open(dir1, name1)) {
            Files.copy(in, new java.io.File(dir2, name2).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Reads key=value lines (UTF-8) into a Map. */
    public Map ReadMap(String dir, String name) throws IOException {
        Properties properties = new Properties();
        try (Reader r = new InputStreamReader(open(dir, name), StandardCharsets.UTF_8)) {
            properties.load(r);
        }
        Map map = new Map();
        map.putAll(properties);
        return map;
    }

    public StreamWrapper OpenOutput(String dir, String name, boolean append) throws IOException {
        return new StreamWrapper(new FileOutputStream(new java.io.File(dir, name), append));
    }

    public StreamWrapper OpenInput(String dir, String name) throws IOException {
        return new StreamWrapper(open(dir, name));
    }

    private static InputStream open(String dir, String name) throws IOException {
        return dir.equals(ASSETS) ? File.class.getResourceAsStream("/" + name) : new FileInputStream(new java.io.File(dir, name));
    }

    public boolean Delete(String dir, String name) {
        return new java.io.File(dir, name).delete();
    }

    /** The names in the folder; a missing folder lists as empty. */
    public List ListFiles(String dir) {
        String[] names = new java.io.File(dir).list();
        return Common.ArrayToList(names == null ? new String[0] : names);
    }

    public long LastModified(String dir, String name) {
        return new java.io.File(dir, name).lastModified();
    }

    public String ReadString(String dir, String name) throws IOException {
        return Files.readString(new java.io.File(dir, name).toPath());
    }

    public String Combine(String dir, String name) {
        return new java.io.File(dir, name).getPath();
    }

    public static class StreamWrapper {
        private final Object stream;

        StreamWrapper(Object stream) {
            this.stream = stream;
        }

        public Object getObject() {
            return stream;
        }
    }

    public static class TextWriterWrapper {
        private Writer writer;

        public void Initialize2(OutputStream out, String charset) throws IOException {
            writer = new OutputStreamWriter(out, charset);
        }

        public void Write(String text) throws IOException {
            writer.write(text);
        }

        public void WriteLine(String text) throws IOException {
            writer.write(text + "\n");
        }

        public void Close() throws IOException {
            writer.close();
        }
    }

    public static class TextReaderWrapper {
        private BufferedReader reader;

        public void Initialize2(InputStream in, String charset) throws IOException {
            reader = new BufferedReader(new InputStreamReader(in, charset));
        }

        /**
         * Unlike B4J's TextReader.ReadAll, which also closes the stream, this leaves the reader
         * open until Close.
         */
        public String ReadAll() throws IOException {
            StringWriter all = new StringWriter();
            reader.transferTo(all);
            return all.toString();
        }

        public String ReadLine() throws IOException {
            return reader.readLine();
        }

        public void Close() throws IOException {
            reader.close();
        }
    }
}
