package de.eq3.cbcs.legacy.communication.rpc;

import org.apache.ws.commons.util.NamespaceContextImpl;
import org.apache.xmlrpc.common.TypeFactoryImpl;
import org.apache.xmlrpc.common.XmlRpcController;
import org.apache.xmlrpc.common.XmlRpcStreamConfig;
import org.apache.xmlrpc.parser.NullParser;
import org.apache.xmlrpc.parser.TypeParser;
import org.apache.xmlrpc.serializer.DoubleSerializer;
import org.apache.xmlrpc.serializer.I4Serializer;
import org.apache.xmlrpc.serializer.TypeSerializer;
import org.apache.xmlrpc.serializer.TypeSerializerImpl;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Apache's plain XML-RPC types, widened for the legacy clients: null is written as an empty value,
 * Long/Short/Byte as int (as double beyond the int range), Float as double, and a plain nil
 * element is read as null.
 */
public class RpcTypeFactory extends TypeFactoryImpl {
	private static final TypeSerializer EMPTY = new TypeSerializerImpl() {
		@Override
		public void write(ContentHandler handler, Object object) throws SAXException {
			// Writes the value with no type element and empty content, because XML-RPC has no
			// standard null type.
			write(handler, null, "");
		}
	};
	private static final TypeSerializer INT = new I4Serializer();
	private static final TypeSerializer DOUBLE = new DoubleSerializer();

	public RpcTypeFactory(XmlRpcController controller) {
		super(controller);
	}

	@Override
	public TypeSerializer getSerializer(XmlRpcStreamConfig config, Object object) throws SAXException {
		if (object == null) {
			return EMPTY;
		}
		if (object instanceof Long || object instanceof Short || object instanceof Byte) {
			long value = ((Number) object).longValue();
			// Example: 5L fits and is written as int. 3000000000L does not fit and is written as
			// double 3.0E9, which is exact only up to 2^53.
			return value == (int) value ? INT : DOUBLE;
		}
		if (object instanceof Float) {
			return DOUBLE;
		}
		return super.getSerializer(config, object);
	}

	@Override
	public TypeParser getParser(XmlRpcStreamConfig config, NamespaceContextImpl context, String uri, String localName) {
		// Only a nil element without a namespace becomes null. Any other element goes to the
		// standard parsers.
		if ("".equals(uri) && "nil".equals(localName)) {
			return new NullParser();
		}
		return super.getParser(config, context, uri, localName);
	}
}
