/*
 * Runs Builder.main end to end on folder trees made under a JUnit temporary folder, checking plain
 * copying, skip and exclude lists, JS and CSS compression, joining a folder into one file, and
 * exit codes. Runs expected to succeed call main in this JVM and then read the output tree back
 * with read. Runs expected to fail go through exitCode, which starts a child JVM and returns its
 * status. setUp resets Builder's static lists before each test so that patterns do not carry over.
 */
package nl.cyrevel.online.tools.staticjscsscompiler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BuilderTest {

	/**
	 * The rule gives every test a fresh folder and deletes it afterwards, so src and out start
	 * empty.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File src;
	File out;

	@Before
	public void setUp() throws IOException {
		// The lists are static and would keep the patterns of an earlier test.
		Builder.excludes.clear();
		Builder.skipFiles.clear();
		src = tmp.newFolder("src");
		out = tmp.newFolder("out");
	}

	static File write(File file, String text) throws IOException {
		// Creating missing parents lets one call write nested paths such as deep/er/b.css.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	// Builder.main calls System.exit on every error, so those runs need a JVM of their own.
	static int exitCode(String... args) throws Exception {
		// Starts the running JVM's own java binary with the test classpath and Builder as the main
		// class, then appends the arguments.
		List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), Builder.class.getName()));
		command.addAll(Arrays.asList(args));
		// Output is discarded so the child cannot stall on a full pipe, and waitFor returns its
		// exit status.
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
	}

	/**
	 * The header comment, line comment, long parameter names and é test comment removal, renaming
	 * and UTF-8 handling together; JS_COMPRESSED is the expected result.
	 */
	static final String JS = "/* header */\nfunction add(first, second) {\n    // sum\n    return first + second;\n}\nvar greeting = \"h\u00e9llo\";\n";
	static final String JS_COMPRESSED = "function add(b,a){return b+a}var greeting=\"h\u00e9llo\";";

	@Test
	public void mirrorsTreeWithoutCompression() throws IOException {
		write(new File(src, "a.js"), JS);
		write(new File(src, "deep/er/b.css"), "body {\n  color: red;\n}\n");
		write(new File(src, "deep/c.txt"), "plain\n");
		write(new File(src, ".svn/entries"), "x");
		write(new File(src, "deep/er/.svn/entries"), "x");

		// With -n every file is copied byte for byte, and .svn folders are left out at the top and
		// at depth.
		Builder.main(new String[] { "-n", src.getPath(), out.getPath() });

		for (String name : new String[] { "a.js", "deep/er/b.css", "deep/c.txt" })
			assertArrayEquals(name, Files.readAllBytes(new File(src, name).toPath()), Files.readAllBytes(new File(out, name).toPath()));
		assertFalse(new File(out, ".svn").exists());
		assertFalse(new File(out, "deep/er/.svn").exists());
	}

	@Test
	public void skipFileGivesNoOutput() throws IOException {
		write(new File(src, "keep.txt"), "keep");
		write(new File(src, "sub/notes.draft.txt"), "draft");
		// The list holds "draft", so sub/notes.draft.txt gets no output while keep.txt is still
		// copied.
		File skips = write(tmp.newFile("skips"), "draft\n");

		Builder.main(new String[] { "-n", "-s", skips.getPath(), src.getPath(), out.getPath() });

		assertEquals("keep", read(new File(out, "keep.txt")));
		assertFalse(new File(out, "sub/notes.draft.txt").exists());
	}

	@Test
	public void argumentAndPathErrors() throws Exception {
		File file = write(new File(out, "a.txt"), "a");
		// No arguments or only one give 1, a target that is a file gives 2, a missing source gives
		// 3, a source file inside the target folder gives 7, and a missing -x or -s list gives 8.
		assertEquals(1, exitCode());
		assertEquals(1, exitCode(src.getPath()));
		assertEquals(2, exitCode(src.getPath(), file.getPath()));
		assertEquals(3, exitCode(new File(src, "missing").getPath(), out.getPath()));
		assertEquals(7, exitCode(file.getPath(), out.getPath()));
		assertEquals(8, exitCode("-x", new File(src, "missing").getPath(), src.getPath(), out.getPath()));
		assertEquals(8, exitCode("-s", new File(src, "missing").getPath(), src.getPath(), out.getPath()));
		// A write error stops the run, which must not end as a success: out/a.txt is a file, so
		// out/a.txt/b.txt cannot be written.
		write(new File(src, "a.txt/b.txt"), "b");
		assertEquals(6, exitCode(src.getPath(), out.getPath()));
	}

	@Test
	public void compressesJsAndCssAndCopiesOthers() throws IOException {
		write(new File(src, "a.js"), JS);
		write(new File(src, "sub/b.css"), "body {\n  color: red;   /* red */\n  margin: 0px;\n}\n");
		write(new File(src, "sub/c.txt"), "plain  text\n");

		Builder.main(new String[] { src.getPath(), out.getPath() });

		assertEquals(JS_COMPRESSED, read(new File(out, "a.js")));
		// The comment and extra spaces are removed and 0px becomes 0.
		assertEquals("body{color:red;margin:0}", read(new File(out, "sub/b.css")));
		assertEquals("plain  text\n", read(new File(out, "sub/c.txt")));
	}

	@Test
	public void compressesSingleFileIntoTargetFolder() throws IOException {
		File file = write(new File(src, "a.js"), JS);

		// A single source file is written into the target folder under its own name.
		Builder.main(new String[] { file.getPath(), out.getPath() });

		assertEquals(JS_COMPRESSED, read(new File(out, "a.js")));
	}

	@Test
	public void excludeFileCopiesMatchingJs() throws IOException {
		write(new File(src, "a.js"), JS);
		write(new File(src, "vendor/lib.js"), JS);
		File excludes = write(tmp.newFile("excludes"), "vendor\n");

		Builder.main(new String[] { "-x", excludes.getPath(), src.getPath(), out.getPath() });

		// lib.js matches "vendor", so it is copied unchanged while a.js is still compressed.
		assertEquals(JS, read(new File(out, "vendor/lib.js")));
		assertEquals(JS_COMPRESSED, read(new File(out, "a.js")));
	}

	@Test
	public void brokenJsIsCopiedAndRunEndsWithSix() throws Exception {
		write(new File(src, "a.js"), JS);
		write(new File(src, "bad.js"), "function (\n");

		// bad.js does not parse, so the run ends with 6, yet bad.js is copied as it is and a.js is
		// still compressed.
		assertEquals(6, exitCode(src.getPath(), out.getPath()));

		assertEquals("function (\n", read(new File(out, "bad.js")));
		assertEquals(JS_COMPRESSED, read(new File(out, "a.js")));
	}

	@Test
	public void joinedFolderIsNamedAfterItself() throws IOException {
		// A folder named like a script is joined into one file of that name: 01.js goes before
		// 02.js although written later, and notes.txt is left out.
		File joined = new File(src, "lib/app.js");
		write(new File(joined, "02.js"), "var two = 2;\n");
		write(new File(joined, "01.js"), "var one = 1;\n");
		write(new File(joined, "notes.txt"), "notes\n");
		File single = tmp.newFolder("single");

		Builder.main(new String[] { src.getPath(), out.getPath() });
		Builder.main(new String[] { joined.getPath(), single.getPath() });

		assertEquals("var one=1;var two=2;", read(new File(out, "lib/app.js")));
		// Given the folder itself as the source, the target holds only the joined app.js.
		assertArrayEquals(new String[] { "app.js" }, single.list());
		assertEquals("var one=1;var two=2;", read(new File(single, "app.js")));
	}
}
