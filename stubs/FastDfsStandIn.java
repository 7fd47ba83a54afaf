/*
 * Stand-in for a FastDFS tracker and storage server, for trying and testing this component where no
 * FastDFS runs. It is not FastDFS: one port on 127.0.0.1 answers, as tracker and as storage, only the
 * commands that fastdfs-client-java sends for FdfsUtil's calls (tracker 101, 102, 103; storage 11,
 * 12, 13, 14, 15; QUIT 82), and keeps each uploaded file, with its metadata beside it as <file>-m,
 * under the folder it is given.
 *
 * Run with JDK 17, no build: java stubs/FastDfsStandIn.java <folder> [port, default 22122]
 */
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

public class FastDfsStandIn {

	static final String HOST = "127.0.0.1";
	static final String GROUP = "group1";
	static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis());
	static Path root;
	static int port = 22122;

	public static void main(String[] args) throws Exception {
		root = Paths.get(args[0]);
		if (args.length > 1) {
			port = Integer.parseInt(args[1]);
		}
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(HOST));
		System.out.println("FastDFS stand-in on " + HOST + ":" + port + ", files under " + root.toAbsolutePath());
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	/** One connection: requests in turn until QUIT or EOF. */
	static void serve(Socket socket) {
		try (socket) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			OutputStream out = socket.getOutputStream();
			byte[] header = new byte[10];
			while (true) {
				try {
					in.readFully(header);
				} catch (EOFException e) {
					return;
				}
				int cmd = header[8];
				if (cmd == 82) {
					return;
				}
				byte[] body = new byte[(int) ByteBuffer.wrap(header).getLong()];
				in.readFully(body);
				int status = 0;
				byte[] answer = new byte[0];
				try {
					answer = answer(cmd, body);
				} catch (NoSuchFileException e) {
					status = 2;
				} catch (IOException e) {
					status = 5;
				} catch (UnsupportedOperationException e) {
					status = 22;
				}
				// Header and body in one write; an error has no body.
				out.write(ByteBuffer.allocate(10 + answer.length).putLong(answer.length).put((byte) 100)
						.put((byte) status).put(answer).array());
				out.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static byte[] answer(int cmd, byte[] body) throws IOException {
		switch (cmd) {
		case 101: // query store: group, ip, port, store path index
			return ByteBuffer.allocate(40).put(fixed(GROUP, 16)).put(fixed(HOST, 15)).putLong(port).put((byte) 0).array();
		case 102: // query fetch
		case 103: // query update
			return ByteBuffer.allocate(39).put(fixed(GROUP, 16)).put(fixed(HOST, 15)).putLong(port).array();
		case 11: { // upload: spi(1) size(8) ext[6] content
			long size = ByteBuffer.wrap(body, 1, 8).getLong();
			String ext = text(body, 9, 6);
			String name = "M00/00/00/" + Long.toHexString(SEQ.incrementAndGet()) + (ext.isEmpty() ? "" : "." + ext);
			Path file = file(GROUP, name);
			Files.createDirectories(file.getParent());
			Files.write(file, Arrays.copyOfRange(body, 15, 15 + (int) size));
			byte[] remote = name.getBytes(StandardCharsets.UTF_8);
			return ByteBuffer.allocate(16 + remote.length).put(fixed(GROUP, 16)).put(remote).array();
		}
		// The op byte is ignored and metadata is always overwritten, unlike FastDFS, where 'M'
		// merges with the stored pairs.
		case 13: { // set metadata: fn_len(8) meta_len(8) op(1) group[16] filename meta; 'O' overwrites
			int nameLen = (int) ByteBuffer.wrap(body, 0, 8).getLong();
			Path file = existing(text(body, 17, 16), text(body, 33, nameLen));
			Files.write(meta(file), Arrays.copyOfRange(body, 33 + nameLen, body.length));
			return new byte[0];
		}
		case 12: { // delete: group[16] filename
			Path file = stored(body, 0);
			Files.delete(file);
			Files.deleteIfExists(meta(file));
			return new byte[0];
		}
		// Offset and byte count are ignored and the whole file is sent, unlike FastDFS, which
		// sends only the range asked for.
		case 14: // download: offset(8)=0 bytes(8)=0 group[16] filename; the whole file
			return Files.readAllBytes(stored(body, 16));
		case 15: { // get metadata: group[16] filename
			Path file = stored(body, 0);
			return Files.exists(meta(file)) ? Files.readAllBytes(meta(file)) : new byte[0];
		}
		default:
			throw new UnsupportedOperationException("cmd " + cmd);
		}
	}

	static Path file(String group, String name) {
		return root.resolve(group).resolve(name);
	}

	static Path existing(String group, String name) throws NoSuchFileException {
		Path file = file(group, name);
		if (!Files.isRegularFile(file)) {
			throw new NoSuchFileException(file.toString());
		}
		return file;
	}

	/** The held file named by group[16] at offset, then the file name to the end of the body. */
	static Path stored(byte[] body, int offset) throws NoSuchFileException {
		return existing(text(body, offset, 16), text(body, offset + 16, body.length - offset - 16));
	}

	static Path meta(Path file) {
		return file.resolveSibling(file.getFileName() + "-m");
	}

	/** Text cut or NUL-padded to a fixed length. */
	static byte[] fixed(String s, int length) {
		return Arrays.copyOf(s.getBytes(StandardCharsets.UTF_8), length);
	}

	/** Bytes as text, without the NUL padding. */
	static String text(byte[] b, int offset, int length) {
		return new String(b, offset, length, StandardCharsets.UTF_8).replace("\0", "");
	}
}
