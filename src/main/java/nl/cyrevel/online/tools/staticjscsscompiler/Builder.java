/*
 * Mirrors a source file or directory tree into a target directory, compressing .js and .css files
 * with YUICompressor and copying everything else. main parses the options and exactly two
 * positional paths and fills the static exclude and skip lists, then calls run, which recurses
 * through runDirectory and runFile. A directory whose name ends in .js or .css is joined, in name
 * order, into one temporary file that is processed as a single file. Compression failures and I/O
 * errors set the shared errors flag, which main turns into exit code 6 after the whole tree is
 * done; other problems exit at once with their own codes.
 */
package nl.cyrevel.online.tools.staticjscsscompiler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

public class Builder {

	/**
	 * Any exception from YUICompressor falls back to a plain copy so the target still appears, and
	 * the failure is only recorded in errors rather than stopping the run.
	 */
	static void compress(File source, File target) throws IOException {
		System.out.println("Compressing " + source + " to " + target);
		try {
			YUICompressor.main(source.getPath(), target.getPath());
		} catch (Exception e) {
			System.err.println(e.getMessage());
			System.err.println("Compressing failed, copying instead");
			copy(source, target);
			errors = true;
		}
	}

	/**
	 * Writes the whole source into target through file channels; FileOutputStream truncates an
	 * existing target, and both channels are closed in the finally block even when the transfer
	 * throws.
	 */
	static void copy(File source, File target) throws IOException {
		if (!target.exists())
			target.createNewFile();

		FileChannel src = null;
		FileChannel tgt = null;

		try {
			src = new FileInputStream(source).getChannel();
			tgt = new FileOutputStream(target).getChannel();

			tgt.transferFrom(src, 0, src.size());
		} finally {
			if (src != null)
				src.close();
			if (tgt != null)
				tgt.close();
		}
	}

	/**
	 * Set by the compress fallback or by an IOException escaping run; main reads it last to choose
	 * exit code 6.
	 */
	static boolean errors;
	/**
	 * Cleared by -n, after which every file is copied unchanged.
	 */
	static boolean doYUI;
	/**
	 * Substrings from the -x file; a path containing any of them is copied instead of compressed.
	 */
	static ArrayList<String> excludes = new ArrayList<String>();
	/**
	 * Substrings from the -s file; a matching file is neither compressed nor copied.
	 */
	static ArrayList<String> skipFiles = new ArrayList<String>();

	public static void main(String[] args) {
		doYUI = true;
		String[] dirs = {};

		// create the Options
		CommandLineParser parser = new PosixParser();
		Options options = new Options();
		options.addOption("n", "no-yui", false, "Do not call YUI to compress js/css");
		options.addOption("x", "exclude-file", true, "File with excludes for the compress step, one pattern per line");
		options.addOption("s", "skip-file", true, "File with excludes for the entire progress");

		try {
			CommandLine cmdline = parser.parse(options, args);
			dirs = cmdline.getArgs();

			// Each wrong argument count throws ParseException, so the catch below prints usage and
			// exits with code 1.
			if (dirs.length == 0)
				throw new ParseException("Missing source");

			if (dirs.length == 1)
				throw new ParseException("Missing target");

			if (dirs.length > 2)
				throw new ParseException("Too many arguments");

			if (cmdline.hasOption('n')) {
				doYUI = false;
			}

			if (cmdline.hasOption('x')) {
				try {
					BufferedReader reader = new BufferedReader(new FileReader(cmdline.getOptionValue('x')));
					String line;
					while ((line = reader.readLine()) != null) {
						// Empty lines are dropped because an empty pattern would be contained in
						// every path.
						if (line.length() > 0)
							excludes.add(line);
					}
					reader.close();
				}
				catch (IOException e) {
					e.printStackTrace(System.err);
					System.exit(8);
				}

			}
			if (cmdline.hasOption('s')) {
				try {
					BufferedReader reader = new BufferedReader(new FileReader(cmdline.getOptionValue('s')));
					String line;
					while ((line = reader.readLine()) != null) {
						if (line.length() > 0){
							System.out.println("******** ******Skipregel toegevoegd");
							skipFiles.add(line);}
					}
					reader.close();
				}
				catch (IOException e) {
					e.printStackTrace(System.err);
					System.exit(8);
				}

			}
		} catch (ParseException pe) {
			System.err.println(pe.getMessage());

			HelpFormatter formatter = new HelpFormatter();
			PrintWriter pw = new PrintWriter(System.err);

			formatter.printHelp(pw, HelpFormatter.DEFAULT_WIDTH, "Builder [<options>] <source> <target>", "Options: ", options, HelpFormatter.DEFAULT_LEFT_PAD, HelpFormatter.DEFAULT_DESC_PAD, null, false);
			pw.flush();
			System.exit(1);
		}

		// Two entries are certain here, since every parse failure has already exited.
		File source = new File(dirs[0]);
		File target = new File(dirs[1]);

		if (!target.isDirectory()) {
			System.err.println("Target needs to be a directory");
			System.exit(2);
		}

		if (!source.exists()) {
			System.err.println(source + " does not exist");
			System.exit(3);
		}

		if (!target.exists()) {
			System.err.println(target + " does not exist");
			System.exit(4);
		}

		errors = false;

		try {
			run(source, target);
		} catch (IOException e) {
			e.printStackTrace();
			errors = true;
		}

		if (errors) {
			System.err.println("Errors occurred during compression");
			System.exit(6);
		}
	}

	/**
	 * Plain substring match on the path, not a glob: the pattern min.js matches lib/jquery.min.js.
	 */
	static boolean isExcluded(File file) {
		String path = file.getPath();

		for (String pattern : excludes) {
			if (path.contains(pattern))
				return true;
		}

		return false;
	}
	static boolean isSkippedFile(File file) {
		String path = file.getPath();
		System.out.println("path:"+path);

		for (String pattern : skipFiles) {
			if (path.contains(pattern)){
				System.out.println("Skip file: "+path);
				return true;
			}
		}

		return false;
	}

	static void runFile(File source, File target) throws IOException {
		if(isSkippedFile(source)){
			return;
		}
		if (target.isDirectory())
			target = new File(target, source.getName());

		// Canonical paths catch the same file reached by different spellings; copying onto itself
		// would truncate the source before reading it.
		if (source.getCanonicalPath().equals(target.getCanonicalPath())) {
			System.err.println("target should not overwrite source");
			System.exit(7);
		}

		// For example, style.css is compressed only with YUI enabled and no exclude pattern in its
		// path; style.less is always copied.
		if (doYUI && !isExcluded(source) && (source.getPath().endsWith(".js") || source.getPath().endsWith(".css")))
			compress(source, target);
		else {

			copy(source, target);
		}
	}

	static void runDirectory(File source, File target) throws IOException {
		// a directory named *.js or *.css has its files joined into one file before processing
		if (source.getPath().endsWith(".js") || source.getPath().endsWith(".css")) {
			File[] files;
			File tmp;

			if (source.getPath().endsWith(".js")) {
				// Entries with another extension, including subdirectories not named *.js, are
				// logged and left out of the join.
				files = source.listFiles(new FileFilter() {
						@Override
						public boolean accept(File f) {
							boolean retval = f.getName().endsWith(".js");

							if (!retval)
								System.err.println(f + " does not end with .js, skipping");

							return retval;
						}
					});
				// The directory name is the temp prefix; File.createTempFile throws
				// IllegalArgumentException when that prefix is shorter than three characters.
				tmp = File.createTempFile(source.getName(), ".js");
			} else {
				files = source.listFiles(new FileFilter() {
						@Override
						public boolean accept(File f) {
							boolean retval = f.getName().endsWith(".css");

							if (!retval)
								System.err.println(f + " does not end with .css, skipping");

							return retval;
						}
					});
				tmp = File.createTempFile(source.getName(), ".css");
			}
			// Sorting by name fixes the join order, such as 01-base.js before 02-app.js;
			// String.compareTo is case-sensitive, so uppercase names come first.
			Arrays.sort(files, new Comparator<File> () {
					@Override
					public int compare(File first, File second) {
						return first.getName().compareTo(second.getName());
					}
				});
			tmp.deleteOnExit();

			FileChannel src = null;
			FileChannel tgt = null;
			try {
				tgt = new FileOutputStream(tmp).getChannel();

				for (File f : files) {
					System.out.println("Adding " + f.getPath() + " to " + tmp.getPath());
					src = new FileInputStream(f).getChannel();
					// Each part is appended at the current end of the temporary file, whose size
					// grows with every transfer.
					tgt.transferFrom(src, tgt.size(), src.size());
					src.close();
				}
			} finally {
				if (src != null)
					src.close();
				if (tgt != null)
					tgt.close();
			}

			// The joined temporary file becomes the source, and the output gets the directory's own
			// name, such as app.js, also when the target is an existing directory. Skip patterns are
			// matched against the temporary path, not against the joined parts.
			runFile(tmp, target.isDirectory() ? new File(target, source.getName()) : target);
		} else {
			// else just run `run` on all directories and files

			if (!target.exists())
				target.mkdir();

			// Every entry except .svn is mirrored recursively into a same-named entry under
			// target, which is created first when absent.
			for (File f : source.listFiles()) {
				if (!f.getName().equals(".svn"))
					run(f, new File(target, f.getName()));
			}
		}
	}

	public static void run(File source, File target) throws IOException {
		// A path that is neither a file nor a directory, such as one that does not exist, ends the
		// program with code 5.
		if (source.isDirectory())
			runDirectory(source, target);
		else if (source.isFile())
			runFile(source, target);
		else {
			System.err.println(source + " is neither a file or directory");
			System.exit(5);
		}
	}
}
