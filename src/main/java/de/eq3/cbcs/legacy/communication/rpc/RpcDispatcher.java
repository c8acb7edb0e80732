/*
 * Serves XML-RPC calls on a target object, without any transport. The constructor collects the
 * target's public methods that carry RpcMethod, grouped by name with overloads together. handle
 * parses the request with Apache XML-RPC, picks one method by argument count, converts the
 * arguments to its parameter types, invokes it and writes the result. Parsing, lookup, conversion
 * and method failures each become a fault document rather than an exception. An RpcRemoteException
 * keeps its own code and message; any other failure gets -1.
 */
package de.eq3.cbcs.legacy.communication.rpc;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xmlrpc.common.TypeFactory;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.parser.XmlRpcRequestParser;
import org.apache.xmlrpc.serializer.DefaultXMLWriterFactory;
import org.apache.xmlrpc.serializer.XmlRpcWriter;
import org.apache.xmlrpc.util.SAXParsers;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML-RPC server side without transport: parses a methodCall, calls the target's {@link RpcMethod}
 * of that name with the fewest parameters not below the argument count (the parameters past the
 * arguments get null), and writes the methodResponse or fault.
 */
public class RpcDispatcher {
	/**
	 * The code for every failure that is not an RpcRemoteException; NotificationUtil uses it for
	 * its general errors.
	 */
	public static final int GENERIC_FAULT_CODE = -1;
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(RpcDispatcher.class);
	// No controller: it only serves dateTime values, which no legacy method takes.
	private static final TypeFactory TYPES = new RpcTypeFactory(null);

	private final Object target;
	private final String encoding;
	/**
	 * Filled once in the constructor and only read afterwards; overloads of one name share a list
	 * in the order getMethods returned them.
	 */
	private final Map<String, List<Method>> methods = new HashMap<>();

	public RpcDispatcher(Object target, String encoding) {
		this.target = target;
		this.encoding = encoding;
		// getMethods returns only public methods, so an annotated method that is not public is
		// never served.
		for (Method method : target.getClass().getMethods()) {
			RpcMethod rpcMethod = method.getAnnotation(RpcMethod.class);
			if (rpcMethod != null) {
				methods.computeIfAbsent(rpcMethod.value(), name -> new ArrayList<>()).add(method);
			}
		}
	}

	/** Answers a methodCall document given as a String; the result is the response document. */
	public String handle(String body) {
		// Charset.forName throws for an unknown encoding name here, before the byte-level handler
		// and its fault catching are reached.
		Charset charset = Charset.forName(encoding);
		return new String(handle(body.getBytes(charset)), charset);
	}

	/** Answers a methodCall document in this dispatcher's encoding, in the same encoding. */
	private byte[] handle(byte[] body) {
		try {
			XmlRpcRequestParser parser = new XmlRpcRequestParser(config(encoding), TYPES);
			XMLReader reader = SAXParsers.newXMLReader();
			// Any document that contains a DOCTYPE fails to parse, so no DTD is read, and the call
			// ends as a -1 fault.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			reader.setContentHandler(parser);
			// DefaultHandler ignores warnings and recoverable errors; fatal errors still throw and
			// end as a fault.
			reader.setErrorHandler(new DefaultHandler());
			InputSource source = new InputSource(new ByteArrayInputStream(body));
			// Parses the bytes in the dispatcher's encoding, which matches the bytes that the
			// String overload produced.
			source.setEncoding(encoding);
			reader.parse(source);
			// parser.getParams() may be null for a call without params; invoke counts that as zero
			// arguments.
			Object result = invoke(parser.getMethodName(), parser.getParams());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The result is written through RpcTypeFactory, so null, Long, Short, Byte and Float
			// results get the widened types.
			writer(out, encoding).write(config(encoding), result);
			return out.toByteArray();
		} catch (Exception e) {
			// Method.invoke wraps whatever the target threw; unwrapping lets an RpcRemoteException
			// thrown by the method reach the client with its own code.
			Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
			if (cause instanceof RpcRemoteException) {
				return faultBytes(((RpcRemoteException) cause).getFaultCode(), cause.getMessage(), encoding);
			}
			logger.debug("XML-RPC call failed", cause);
			// Falls back to toString; for example, a NullPointerException without a message
			// becomes the text "java.lang.NullPointerException".
			String message = cause.getMessage() != null ? cause.getMessage() : cause.toString();
			return faultBytes(GENERIC_FAULT_CODE, message, encoding);
		}
	}

	/** A fault response document. */
	public static String fault(int code, String message, String encoding) {
		return new String(faultBytes(code, message, encoding), Charset.forName(encoding));
	}

	private Object invoke(String name, List<?> params) throws Exception {
		int count = params == null ? 0 : params.size();
		// The method with exactly count parameters, else the one with the fewest more; the rest get null.
		Method chosen = null;
		for (Method method : methods.getOrDefault(name, Collections.<Method> emptyList())) {
			int n = method.getParameterCount();
			// For example, with methods of 1, 3 and 4 parameters and 2 arguments, the 3-parameter
			// one wins and its last parameter gets null. With 5 arguments nothing fits. For equal
			// counts, the strict < keeps the method found first.
			if (n >= count && (chosen == null || n < chosen.getParameterCount())) {
				chosen = method;
			}
		}
		if (chosen == null) {
			throw new NoSuchMethodException("Unknown method " + name + " with " + count + " arguments");
		}
		Class<?>[] types = chosen.getParameterTypes();
		Object[] args = new Object[types.length];
		// A trailing parameter with no argument gets null, which convert rejects for a primitive
		// type; so only object parameters can be left out.
		for (int i = 0; i < types.length; i++) {
			args[i] = convert(i < count ? params.get(i) : null, types[i]);
		}
		return chosen.invoke(target, args);
	}

	@SuppressWarnings("unchecked")
	private static Object convert(Object value, Class<?> type) {
		if (value == null) {
			if (type.isPrimitive()) {
				throw new IllegalArgumentException("Missing argument of type " + type);
			}
			return null;
		}
		// Converts element by element to the component type, recursing; for example, an Object[]
		// of strings becomes a String[] for a String[] parameter.
		if (type.isArray() && value instanceof Object[]) {
			Object[] values = (Object[]) value;
			Object array = Array.newInstance(type.getComponentType(), values.length);
			for (int i = 0; i < values.length; i++) {
				Array.set(array, i, convert(values[i], type.getComponentType()));
			}
			return array;
		}
		// The test is type == RpcStruct.class, so a parameter declared as a subclass does not take
		// this branch and gets the parsed value unchanged.
		if (type == RpcStruct.class && value instanceof Map) {
			RpcStruct struct = new RpcStruct();
			struct.putAll((Map<String, Object>) value);
			return struct;
		}
		// Numbers, booleans, strings and Object go as they are; invoke rejects a mismatch.
		return value;
	}

	/**
	 * There is no fallback document; if the fault itself cannot be written, the caller of handle
	 * or fault gets an IllegalStateException.
	 */
	private static byte[] faultBytes(int code, String message, String encoding) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			writer(out, encoding).write(config(encoding), code, message);
			return out.toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException("XML-RPC fault could not be written", e);
		}
	}

	/**
	 * The writer and its XML writer are built from one config that carries the encoding.
	 */
	private static XmlRpcWriter writer(ByteArrayOutputStream out, String encoding) throws Exception {
		XmlRpcHttpRequestConfigImpl config = config(encoding);
		return new XmlRpcWriter(config, new DefaultXMLWriterFactory().getXmlWriter(config, out), TYPES);
	}

	/**
	 * A new config on each use; only the encoding is set, and other options keep Apache's
	 * defaults.
	 */
	private static XmlRpcHttpRequestConfigImpl config(String encoding) {
		XmlRpcHttpRequestConfigImpl config = new XmlRpcHttpRequestConfigImpl();
		config.setEncoding(encoding);
		return config;
	}
}
