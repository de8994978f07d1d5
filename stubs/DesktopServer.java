/*
 * Stand-in for the desktop server program, which is not part of this repository. It does the
 * desktop's part of the wire: it greets each phone with "CLIPSYNC 2 NAME", prints each clip that a
 * phone sends, and sends each line typed on standard input to every phone as a clip.
 *
 * Run with: java stubs/DesktopServer.java ADDRESS NAME
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

public class DesktopServer {

	static final List<Writer> phones = new CopyOnWriteArrayList<>();

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: java stubs/DesktopServer.java ADDRESS NAME");
			System.exit(2);
		}
		String name = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
		ServerSocket serverSocket = new ServerSocket(8950, 50, InetAddress.getByName(args[0]));
		Thread acceptor = new Thread(() -> {
			try {
				while (true) {
					Socket phone = serverSocket.accept();
					new Thread(() -> serve(phone, name)).start();
				}
			} catch (IOException e) {
				System.err.println(e);
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();

		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = stdin.readLine()) != null;) {
			String clip = Base64.getEncoder().encodeToString(line.getBytes(StandardCharsets.UTF_8)) + "\n";
			for (Writer out : phones) {
				try {
					out.write(clip);
					out.flush();
				} catch (IOException e) {
					phones.remove(out);
				}
			}
		}
		System.exit(0);
	}

	static void serve(Socket phone, String name) {
		Writer out = null;
		try (phone) {
			out = new OutputStreamWriter(phone.getOutputStream(), StandardCharsets.UTF_8);
			out.write("CLIPSYNC 2 " + name + "\n");
			out.flush();
			phones.add(out);
			BufferedReader in = new BufferedReader(new InputStreamReader(phone.getInputStream(), StandardCharsets.UTF_8));
			for (String line; (line = in.readLine()) != null;)
				System.out.println(new String(Base64.getDecoder().decode(line.trim()), StandardCharsets.UTF_8));
		} catch (IOException | IllegalArgumentException e) {
			System.err.println(phone.getRemoteSocketAddress() + ": " + e);
		}
		phones.remove(out);
	}
}
