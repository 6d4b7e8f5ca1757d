package com.pelranix.things.interworking.ipe.dali.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelranix.things.interworking.ipe.dali.DaliDevice;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common python interactions layer.
 *
 */
public class PythonExecutor {

	private static final String PYTHON_SET_LEVEL_SCRIPT_FILE = "com/pelranix/things/interworking/ipe/dali/python/set-level.py";
	private static final String PYTHON_FIND_BALLAST_SCRIPT_FILE = "com/pelranix/things/interworking/ipe/dali/python/find-ballast.py";
	private static final String PYTHON_BUS_SCRIPT_FILE = "com/pelranix/things/interworking/ipe/dali/python/bus.py";
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private static final Logger LOGGER = LoggerFactory.getLogger(PythonExecutor.class);

	/**
	 * Find ballasts on the dali bus.
	 * <p>
	 * Python script is used to find dali devices.
	 * 
	 * @param host
	 *                 the host
	 * @param port
	 *                 the port
	 * @return the dali devices by address
	 * @throws IOException
	 *                            if an I/O error occurs
	 * @throws InterruptedException
	 *                                  if something goes wrong with thread
	 */
	public static Map<Integer, DaliDevice> findBallasts(String host, int port) throws IOException, InterruptedException {
		// Runs find-ballast.py and parses its standard output as a JSON array of objects with
		// addr, type and level, keyed by address.
		HashMap<Integer, DaliDevice> devices = new HashMap<>();
		String[] cmd = new String[4];
		// Relative path, so the script is looked up and written in the process working directory.
		File f = new File("find-ballast.py");
		// An existing file is used as is; bus.py is written only together with find-ballast.py,
		// when find-ballast.py is absent.
		if (!f.exists()) {
			ClassLoader classLoader = PythonExecutor.class.getClassLoader();
			// Copy the bundled scripts to the working directory
			try (InputStream stream = classLoader.getResourceAsStream(PYTHON_FIND_BALLAST_SCRIPT_FILE)) {
				Files.copy(stream, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			File fbus = new File("bus.py");
			try (InputStream stream = classLoader.getResourceAsStream(PYTHON_BUS_SCRIPT_FILE)) {
				Files.copy(stream, fbus.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		cmd[0] = "python3";
		cmd[1] = f.getPath();
		cmd[2] = host;
		cmd[3] = port + "";
		LOGGER.debug("Execution {} {}", cmd[0], cmd[1]);

		Runtime rt = Runtime.getRuntime();
		// The script gets the gateway host and port as arguments.
		Process pr = rt.exec(cmd);
		// Waits in 500 ms steps with no time limit; output is read only after the process has
		// ended.
		while (pr.isAlive()) {
			Thread.sleep(500L);
		}
		int exitValue = pr.exitValue();
		String line = "";
		// On a non-zero exit only the error stream is logged, and an empty map is returned.
		if (exitValue != 0) {
			// there were problems executing a command
			BufferedReader bferr = new BufferedReader(new InputStreamReader(pr.getErrorStream()));
			while ((line = bferr.readLine()) != null) {
				LOGGER.error("line err: {}", line);
			}
		} else {
			BufferedReader bfr = new BufferedReader(new InputStreamReader(pr.getInputStream()));
			String result = "";
			while ((line = bfr.readLine()) != null) {
				// Lines are joined without a separator before parsing, so the JSON may span
				// several lines.
				result += line;
			}
			// Empty output, or JSON that is not an array, gives an empty map.
			if (!result.isEmpty()) {
				JsonNode devicesJson = MAPPER.readTree(result);
				if (devicesJson.isArray()) {
					for (JsonNode deviceJson : devicesJson) {
						DaliDevice daliDevice = new DaliDevice();
						// A missing addr reads as 0, and a missing level as -1.
						daliDevice.setAddress(deviceJson.path("addr").asInt());
						daliDevice.setType(deviceJson.path("type").asText());
						daliDevice.setLevel(deviceJson.path("level").asInt(-1));
						// The first entry for an address wins; later duplicates are dropped.
						if (!devices.containsKey(daliDevice.getAddress())) {
							devices.put(daliDevice.getAddress(), daliDevice);
						}
					}
				}
			}
		}

		return devices;
	}

	/**
	 * Set the level of a dali device.
	 * <p>
	 * Python script is used to set level to dali devices.
	 * 
	 * @param host
	 *                        the host
	 * @param port
	 *                        the port
	 * @param destination
	 *                        the destination
	 * @param level
	 *                        the level
	 * @throws IOException
	 *                            the IO exception
	 * @throws InterruptedException
	 *                                  the interrupted exception
	 */
	public static void setLevel(String host, int port, int destination, int level) throws IOException, InterruptedException {
		// Runs set-level.py with address, level, host and port as arguments, e.g. address 5 and
		// level 100 give python3 set-level.py 5 100 localhost 5123.
		String[] cmd = new String[6];
		File f = new File("set-level.py");
		// An existing file of this name is used as is, so a copy in the working directory takes
		// precedence over the bundled script.
		if (!f.exists() || f.isDirectory()) {
			ClassLoader classLoader = PythonExecutor.class.getClassLoader();
			// Copy the bundled script to the working directory
			try (InputStream stream = classLoader.getResourceAsStream(PYTHON_SET_LEVEL_SCRIPT_FILE)) {
				Files.copy(stream, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		cmd[0] = "python3";
		cmd[1] = f.getPath();
		cmd[2] = destination + "";
		cmd[3] = level + "";
		cmd[4] = host;
		cmd[5] = port + "";
		Runtime rt = Runtime.getRuntime();
		Process pr = rt.exec(cmd);
		while (pr.isAlive()) {
			Thread.sleep(500L);
		}
		int exitValue = pr.exitValue();
		String line = "";
		// A non-zero exit is only logged line by line; the method still returns normally.
		if (exitValue != 0) {
			// there were problems executing a command
			BufferedReader bferr = new BufferedReader(new InputStreamReader(pr.getErrorStream()));
			while ((line = bferr.readLine()) != null) {
				LOGGER.error("line err: {}", line);
			}
		}
	}


}
