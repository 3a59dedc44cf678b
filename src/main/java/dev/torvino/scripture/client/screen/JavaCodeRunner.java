package dev.torvino.scripture.client.screen;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * Compiles and runs a chunk of user Java code at script runtime.<br>
 *
 * Mechanism:
 *   The user code is inserted verbatim into a template method body.
 *   Variables are passed in as a Map<String,String> named "vars".
 *   Entries the user puts into the static "_out" map are merged back
 *   into the variable map afterwards.
 *
 * Template:
 *   public class ScriptureCode {
 *       public static Map<String,String> _out = new LinkedHashMap<>();
 *       public static String run(Map<String,String> vars) throws Exception {
 *           // user code here
 *           return null;
 *       }
 *   }
 */
public final class JavaCodeRunner {

    /**
     * Static entry point only; no instances.
     */
    private JavaCodeRunner() {
    }

    /**
     * Compile and execute {@code code}, passing {@code vars} to it.
     * After execution the contents of {@code _out} are written into {@code vars}.
     *
     * @return the value returned by the user code ("" if null), or an error string.
     */
    public static String run(String code, Map<String, String> vars) {
        JavaCompiler compiler;
        try {
            // Returns null on a runtime that lacks the compiler module; the catch covers failures
            // while looking it up.
            compiler = ToolProvider.getSystemJavaCompiler();
        } catch (Exception e) {
            return "error: cannot load compiler (" + e.getMessage() + ")";
        }
        if (compiler == null) return "error: JDK compiler not available (needs JDK, not JRE)";

        Path tmpDir;
        try {
            // A fresh directory per call, so each run compiles and loads its own ScriptureCode
            // class.
            tmpDir = Files.createTempDirectory("scripture_code_");
        } catch (IOException e) {
            return "error: " + e.getMessage();
        }

        try {
            // Build source
            String src = TEMPLATE.formatted(code);
            // A public class must live in a file of the same name, so this name, the template's
            // class name and loadClass must all match.
            Path srcFile = tmpDir.resolve("ScriptureCode.java");
            Files.writeString(srcFile, src, StandardCharsets.UTF_8);

            // Compile
            DiagnosticCollector<JavaFileObject> diags = new DiagnosticCollector<>();
            try (StandardJavaFileManager fm = compiler.getStandardFileManager(diags, null, null)) {
                JavaCompiler.CompilationTask task = compiler.getTask(
                        null, fm, diags,
                        List.of("-d", tmpDir.toString()),
                        null, fm.getJavaFileObjects(srcFile.toFile()));
                if (!task.call()) {
                    StringBuilder err = new StringBuilder("compile error: ");
                    // User code starts on line 7 of the template
                    for (Diagnostic<? extends JavaFileObject> d : diags.getDiagnostics())
                        if (d.getKind() == Diagnostic.Kind.ERROR)
                            err.append("line ").append(Math.max(1, d.getLineNumber() - 6))
                                    .append(": ").append(d.getMessage(null)).append("; ");
                    // trim drops the trailing space left by the last "; ".
                    return err.toString().trim();
                }
            }

            // Load & invoke
            try (URLClassLoader loader = new URLClassLoader(
                    new URL[]{tmpDir.toUri().toURL()},
                    JavaCodeRunner.class.getClassLoader())) {
                Class<?> cls = loader.loadClass("ScriptureCode");
                java.lang.reflect.Method run = cls.getMethod("run", Map.class);

                // Static method, so the target is null. The caller's vars map is passed directly
                // and may be changed by user code; exceptions from user code arrive wrapped in
                // InvocationTargetException, whose cause is reported below.
                Object result = run.invoke(null, vars);

                // Merge the user's writes to _out back into vars
                @SuppressWarnings("unchecked")
                Map<String, String> out = (Map<String, String>) cls.getField("_out").get(null);
                // Keys in _out overwrite matching vars; merging only happens when run returns
                // without throwing.
                vars.putAll(out);

                return result != null ? result.toString() : "";
            }
        } catch (Throwable t) {
            // Throwable, so Errors raised by user code also come back as an error string.
            if (t instanceof java.lang.reflect.InvocationTargetException ite && ite.getCause() != null) t = ite.getCause();
            return "error: " + t.getClass().getSimpleName() + ": " + t.getMessage();
        } finally {
            // Clean up temp files
            try {
                // Runs on every path, including compile errors.
                Files.deleteIfExists(tmpDir.resolve("ScriptureCode.java"));
                Files.deleteIfExists(tmpDir.resolve("ScriptureCode.class"));
                // Nested, local and anonymous classes compile to files of their own.
                try (var nested = Files.newDirectoryStream(tmpDir, "ScriptureCode$*.class")) {
                    for (Path p : nested) Files.deleteIfExists(p);
                }
                Files.deleteIfExists(tmpDir);
            } catch (IOException ignored) {
            }
        }
    }

    /* ── Template ──────────────────────────────────────────────── */

    private static final String TEMPLATE = """
            import java.util.*;
            import java.util.function.*;
            public class ScriptureCode {
                public static Map<String,String> _out = new LinkedHashMap<>();
                public static String run(Map<String,String> vars) throws Exception {
                    if (true) { // user code; the if keeps "return null" reachable after its return
                    %s
                    }
                    return null;
                }
            }
            """;
}
