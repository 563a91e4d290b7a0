// Stands in for the valvadex agent: its weaver. At start it reads the @Weaving classes out of its own jar and merges
// each into the class of the same name as that class loads from elsewhere.
package valvadex.agent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public class Weaver implements ClassFileTransformer, Opcodes {
	private static final String WEAVING = "Lvalvadex/agent/api/weaving/Weaving;";
	private static final String ORIGIN_METHOD = "valvadex/agent/api/weaving/OriginMethod";

	private final URL jar;
	private final Map<String, ClassNode> weavings = new HashMap<String, ClassNode>();

	public static void premain(String args, Instrumentation inst) throws Exception {
		inst.addTransformer(new Weaver(Weaver.class.getProtectionDomain().getCodeSource().getLocation()));
	}

	Weaver(URL jar) throws Exception {
		this.jar = jar;
		try (JarFile file = new JarFile(new File(jar.toURI()))) {
			for (Enumeration<JarEntry> entries = file.entries(); entries.hasMoreElements();) {
				JarEntry entry = entries.nextElement();
				if (!entry.getName().endsWith(".class")) continue;
				ClassNode node = new ClassNode();
				new ClassReader(file.getInputStream(entry)).accept(node, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
				if (node.invisibleAnnotations == null) continue;
				for (AnnotationNode annotation : node.invisibleAnnotations) {
					if (WEAVING.equals(annotation.desc)) weavings.put(node.name, node);
				}
			}
		}
	}

	public byte[] transform(final ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
		ClassNode weaving = weavings.get(className);
		if (weaving == null || domain != null && domain.getCodeSource() != null && jar.equals(domain.getCodeSource().getLocation())) {
			return null;
		}
		try {
			ClassNode target = new ClassNode();
			new ClassReader(bytes).accept(target, ClassReader.SKIP_FRAMES);
			merge(weaving, target);
			ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
				protected String getCommonSuperClass(String type1, String type2) {
					List<String> supers = superClasses(loader, type1);
					for (String type : superClasses(loader, type2)) {
						if (supers.contains(type)) return type;
					}
					return "java/lang/Object";
				}
			};
			target.accept(writer);
			return writer.toByteArray();
		} catch (Throwable t) {
			Logger.println("weaver " + className, t);
			return null;
		}
	}

	private static void merge(ClassNode weaving, ClassNode target) {
		fields: for (FieldNode field : weaving.fields) {
			for (FieldNode own : target.fields) {
				if (own.name.equals(field.name)) continue fields;
			}
			target.fields.add(field);
		}
		for (MethodNode method : weaving.methods) {
			if ((method.access & ACC_ABSTRACT) != 0) continue;
			MethodNode original = null;
			for (MethodNode own : target.methods) {
				if (own.name.equals(method.name) && own.desc.equals(method.desc)) original = own;
			}
			if (method.name.equals("<init>")) {
				if (original != null) appendConstructor(method, original);
			} else if (original == null) {
				target.methods.add(copy(method, null, target.name));
			} else {
				original.name = "valvadex$origin$" + original.name;
				original.access = original.access & ~(ACC_PUBLIC | ACC_PROTECTED) | ACC_PRIVATE;
				target.methods.add(copy(method, original, target.name));
			}
		}
	}

	// the weaving method, with each OriginMethod.call() calling the original with the same arguments
	private static MethodNode copy(MethodNode method, MethodNode original, String owner) {
		MethodNode copy = new MethodNode(method.access, method.name, method.desc, method.signature, method.exceptions.toArray(new String[0]));
		method.accept(copy);
		for (AbstractInsnNode insn : copy.instructions.toArray()) {
			if (original != null && insn instanceof MethodInsnNode && ((MethodInsnNode) insn).owner.equals(ORIGIN_METHOD)) {
				boolean isStatic = (original.access & ACC_STATIC) != 0;
				InsnList call = new InsnList();
				int slot = 0;
				if (!isStatic) call.add(new VarInsnNode(ALOAD, slot++));
				for (Type argument : Type.getArgumentTypes(original.desc)) {
					call.add(new VarInsnNode(argument.getOpcode(ILOAD), slot));
					slot += argument.getSize();
				}
				call.add(new MethodInsnNode(isStatic ? INVOKESTATIC : INVOKESPECIAL, owner, original.name, original.desc, false));
				if (Type.getReturnType(original.desc) == Type.VOID_TYPE) call.add(new InsnNode(ACONST_NULL));
				copy.instructions.insertBefore(insn, call);
				copy.instructions.remove(insn);
			}
		}
		return copy;
	}

	// the weaving constructor's body after its super call, run at each return of the real constructor
	private static void appendConstructor(MethodNode method, MethodNode constructor) {
		for (AbstractInsnNode ret : constructor.instructions.toArray()) {
			if (ret.getOpcode() != RETURN) continue;
			MethodNode body = copy(method, null, null);
			AbstractInsnNode insn;
			do {
				insn = body.instructions.getFirst();
				body.instructions.remove(insn);
			} while (insn.getOpcode() != INVOKESPECIAL || !((MethodInsnNode) insn).name.equals("<init>"));
			LabelNode end = new LabelNode();
			for (AbstractInsnNode own : body.instructions.toArray()) {
				if (own.getOpcode() == RETURN) body.instructions.set(own, new JumpInsnNode(GOTO, end));
			}
			body.instructions.add(end);
			constructor.tryCatchBlocks.addAll(0, body.tryCatchBlocks);
			constructor.instructions.insertBefore(ret, body.instructions);
		}
	}

	// the class and its superclasses, read without loading them; none for an interface
	private static List<String> superClasses(ClassLoader loader, String type) {
		List<String> out = new ArrayList<String>();
		try {
			while (type != null) {
				ClassReader reader;
				try (InputStream in = (loader == null ? ClassLoader.getSystemClassLoader() : loader).getResourceAsStream(type + ".class")) {
					reader = new ClassReader(in);
				}
				if ((reader.getAccess() & ACC_INTERFACE) != 0) break;
				out.add(type);
				type = reader.getSuperName();
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out;
	}
}
