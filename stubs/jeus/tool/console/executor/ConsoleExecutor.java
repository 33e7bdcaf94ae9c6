/*
 * Stand-in for the console's ConsoleExecutor, which runs admin commands against the servers. This
 * one keeps in memory the applications it was told of and runs the few commands that the servlets
 * send: _preinstall-application, _postinstall-application, distribute-application,
 * deploy-application and list-applications.
 */
package jeus.tool.console.executor;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

import jeus.tool.console.model.Result;
import jeus.tool.console.model.TabularData;

public class ConsoleExecutor {
	private static final ConsoleExecutor instance = new ConsoleExecutor();

	private final Commands commands = new Commands();

	public static ConsoleExecutor getInstance() {
		return instance;
	}

	/**
	 * args[0] names the command, which runs the method of Commands named after it, so that
	 * "list-applications" runs listApplications. An unknown name throws NoSuchMethodException, and
	 * a command's refusal comes back as an InvocationTargetException whose cause tells why.
	 */
	public synchronized Object runCommand(String[] args, Properties props) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		StringBuilder name = new StringBuilder();
		for (int i = 0; i < args[0].length(); i++) {
			char ch = args[0].charAt(i);
			if (ch == '-' && i + 1 < args[0].length()) {
				name.append(Character.toUpperCase(args[0].charAt(++i)));
			} else {
				name.append(ch);
			}
		}
		try {
			return Commands.class.getMethod(name.toString(), String[].class, Properties.class).invoke(commands, args, props);
		} catch (NoSuchMethodException e) {
			throw new NoSuchMethodException("unknown command : " + args[0]);
		}
	}

	private static class Commands {
		private static final List<String> COLUMNS = Arrays.asList("id", "path", "size", "state", "user");

		/**
		 * Each application is kept as its row of list-applications, keyed by id.
		 */
		private final LinkedHashMap<String, LinkedHashMap<String, Object>> applications = new LinkedHashMap<String, LinkedHashMap<String, Object>>();

		public Result _preinstallApplication(String[] args, Properties props) {
			String path = findValue(args, "-path");
			if (path == null) {
				throw new IllegalArgumentException(args[0] + " needs the -path option");
			}
			String id = findId(args, path);
			if (applications.containsKey(id) && !Arrays.asList(args).contains("-f")) {
				throw new IllegalStateException("application " + id + " is already installed; -f replaces it");
			}
			return new Result(false, "application " + id + " can be installed from " + path);
		}

		public Result _postinstallApplication(String[] args, Properties props) {
			File file = new File(String.valueOf(findValue(args, "-path")));
			if (!file.isFile()) {
				throw new IllegalArgumentException(file + " is not a file");
			}
			String id = findId(args, file.getPath());
			LinkedHashMap<String, Object> application = applications.get(id);
			if (application != null && Arrays.asList(args).contains("-u")) {
				// An upgrade keeps the state and the user, and only takes the new file.
				application.put("path", file.getPath());
				application.put("size", file.length());
			} else {
				application = new LinkedHashMap<String, Object>();
				application.put("id", id);
				application.put("path", file.getPath());
				application.put("size", file.length());
				application.put("state", "installed");
				application.put("user", props.getProperty("_localUserName"));
				applications.put(id, application);
			}
			return new Result(false, "application " + id + " is " + application.get("state") + " from " + file.getPath());
		}

		public Result distributeApplication(String[] args, Properties props) {
			return setState(args, "distributed");
		}

		public Result deployApplication(String[] args, Properties props) {
			return setState(args, "deployed");
		}

		public Result listApplications(String[] args, Properties props) {
			Result result = new Result(false, applications.size() + " application(s)");
			TabularData table = new TabularData("applications", null, null, COLUMNS);
			for (LinkedHashMap<String, Object> application : applications.values()) {
				table.get().put((String) application.get("id"), new LinkedHashMap<String, Object>(application));
			}
			result.getData().add(table);
			return result;
		}

		/**
		 * The application id is the last word; the options before it are ignored.
		 */
		private Result setState(String[] args, String state) {
			String id = args.length > 1 ? args[args.length - 1] : null;
			LinkedHashMap<String, Object> application = applications.get(id);
			if (application == null) {
				return new Result(true, "application " + id + " is not installed");
			}
			application.put("state", state);
			return new Result(false, "application " + id + " is " + state);
		}

		/**
		 * The value of -id, else the file name of path with '.' replaced by '_'.
		 */
		private static String findId(String[] args, String path) {
			String id = findValue(args, "-id");
			return id != null ? id : new File(path).getName().replace('.', '_');
		}

		/**
		 * The word after option, or null when the option is absent.
		 */
		private static String findValue(String[] args, String option) {
			for (int i = 1; i < args.length - 1; i++) {
				if (option.equals(args[i])) {
					return args[i + 1];
				}
			}
			return null;
		}
	}
}
