// Generator of inx.bin from inx.txt: three FAST vectors (drugs, groups, interactions) of protobuf records.
// Run from the repo root after a compile: java -cp target/classes stubs/content/live.config.example/app/4.2/clinical/inx/MakeInx.java
import com.ralnotor.troposphere.utils.proto.Interaction;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.jarlehansen.protobuf.javame.output.OutputWriter;

public class MakeInx {
	public static void main(String[] args) throws IOException {
		File dir = new File("stubs/content/live.config.example/app/4.2/clinical/inx");
		List<byte[]> drugs = new ArrayList<byte[]>(), groups = new ArrayList<byte[]>(), ixns = new ArrayList<byte[]>();
		for (String line : Files.readAllLines(new File(dir, "inx.txt").toPath())) {
			if (line.startsWith("#") || line.trim().isEmpty()) continue;
			String[] f = line.split("\\|", -1);
			for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
			ByteArrayOutputStream record = new ByteArrayOutputStream();
			OutputWriter out = new OutputWriter(record);
			switch (f[0]) {
				case "drug":
					out.writeString(1, f[1]);
					for (int field = 2; field <= 5; field++) ints(out, field, f[field]);
					drugs.add(record.toByteArray());
					break;
				case "group":
					ints(out, 1, f[1]);
					ints(out, 2, f[2]);
					groups.add(record.toByteArray());
					break;
				case "interaction":
					Interaction.newBuilder().setClass_(Integer.parseInt(f[1])).setIxn_id(Integer.parseInt(f[2]))
							.setGroup1(Integer.parseInt(f[3])).setGroup2(Integer.parseInt(f[4])).build().writeFields(out);
					ixns.add(record.toByteArray());
					break;
			}
		}
		ByteArrayOutputStream blob = new ByteArrayOutputStream();
		vector(blob, drugs);
		vector(blob, groups);
		vector(blob, ixns);
		Files.write(new File(dir, "inx.bin").toPath(), blob.toByteArray());
	}

	private static void ints(OutputWriter out, int field, String list) throws IOException {
		for (String value : list.split(",")) {
			if (!value.trim().isEmpty()) out.writeInt(field, Integer.parseInt(value.trim()));
		}
	}

	// "FAST", total length, count, count + 1 offsets from the vector start, then the records (big-endian ints).
	private static void vector(ByteArrayOutputStream blob, List<byte[]> records) throws IOException {
		int header = 4 * (3 + records.size() + 1);
		int length = header;
		for (byte[] record : records) length += record.length;
		DataOutputStream out = new DataOutputStream(blob);
		out.writeBytes("FAST");
		out.writeInt(length);
		out.writeInt(records.size());
		int offset = header;
		out.writeInt(offset);
		for (byte[] record : records) out.writeInt(offset += record.length);
		for (byte[] record : records) out.write(record);
	}
}
