/*
 * A stand-in for the FlexLM license server, which cannot be had here. It is not a license server:
 * it refuses every checkout and never grants, whatever its arguments. It speaks the license
 * library's text protocol, which stands in for the FlexLM wire protocol: one request line, answered
 * by one line with a status, -4 (licensed number of users already reached) for a feature it is
 * started with and -5 (no such feature) for any other.
 *
 * Started without a build: java stubs/LicenseServer.java <port> <feature>...
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class LicenseServer {

	public static void main(String[] args) throws Exception {
		List<String> features = Arrays.asList(args).subList(1, args.length);
		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
			System.out.println("Stand-in license server on " + server.getLocalSocketAddress() + ", refusing every checkout");
			while (true) {
				try (Socket socket = server.accept()) {
					String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
					System.out.println(line);
					String[] words = line == null ? new String[0] : line.split(" ");
					int status = words.length > 1 && words[0].equals("checkout") && features.contains(words[1]) ? -4 : -5;
					new PrintWriter(socket.getOutputStream(), true).println(status);
				}
			}
		}
	}
}
