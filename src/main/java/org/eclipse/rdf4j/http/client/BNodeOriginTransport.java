/*
 * Rewrites blank nodes inside values, statements, binding sets, query results and result handlers
 * into a prefixed wire form, and turns them back. The encoder takes each blank node's raw
 * identifier, encodes its UTF-8 bytes as unpadded URL-safe Base64, and adds a prefix. Reference
 * nodes get the stored prefix; all other nodes get the transient prefix plus one random UUID per
 * encoder. Decode reverses this and builds a RepositoryBNode. The public map overloads apply any
 * value operator lazily, returning the input object itself when nothing changes.
 */
package org.eclipse.rdf4j.http.client;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.UnaryOperator;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.common.iteration.ConvertingIteration;
import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.GraphQueryResult;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.QueryResultHandlerException;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.query.TupleQueryResultHandler;
import org.eclipse.rdf4j.query.TupleQueryResultHandlerException;
import org.eclipse.rdf4j.query.impl.BNodeOrigins;
import org.eclipse.rdf4j.query.impl.IteratingGraphQueryResult;
import org.eclipse.rdf4j.query.impl.IteratingTupleQueryResult;
import org.eclipse.rdf4j.query.impl.MapBindingSet;
import org.eclipse.rdf4j.query.impl.RepositoryBNode;
import org.eclipse.rdf4j.rio.RDFHandler;
import org.eclipse.rdf4j.rio.helpers.RDFHandlerWrapper;

/**
 * Encodes stable blank-node origins for the local HTTP protocol. Remote and re-minted blank identifiers cannot collide
 * with RDF4J's local naming scheme. Remote reference identifiers are stable, URL-safe, and reversible; remote result
 * identifiers are scoped by the response. Both are decoded to the canonical local shape.
 */
@InternalUseOnly
public final class BNodeOriginTransport {

	public static final String HEADER = "X-RDF4J-BNode-Origin";
	public static final String VERSION = "1";

	/**
	 * The two prefixes differ before their final underscore, so neither is a prefix of the other
	 * and the order of the startsWith checks in decodeNode does not matter.
	 */
	private static final String STORED = "rdf4jbo1_s_";
	private static final String TRANSIENT = "rdf4jbo1_u_";
	/**
	 * Builds wire nodes, rebuilt triple terms and rebuilt statements, independent of the factory
	 * handed to encoder.
	 */
	private static final ValueFactory VALUES = SimpleValueFactory.getInstance();

	private BNodeOriginTransport() {
	}

	/**
	 * Rewrites a complete encoded value graph. A single response scope is created per encoder and shared by all values
	 * it rewrites. Malformed identifiers fail the request instead of crossing the wire under an unsupported envelope.
	 */
	public static UnaryOperator<Value> encoder(ValueFactory factory) {
		BNodeOrigins origins = new BNodeOrigins(factory);
		// Created once per encoder, so every transient node rewritten by the returned operator
		// carries the same scope.
		String responseScope = UUID.randomUUID().toString();
		return value -> map(value, node -> {
			String raw = BNodeOrigins.rawID(node);
			String encoded;
			try {
				// REPORT makes an unpaired surrogate throw instead of being replaced. For example,
				// raw "a" becomes byte 0x61, which encodes as "YQ", so a reference node goes out
				// as "rdf4jbo1_s_YQ".
				var bytes = StandardCharsets.UTF_8.newEncoder()
						.onMalformedInput(CodingErrorAction.REPORT)
						.onUnmappableCharacter(CodingErrorAction.REPORT)
						.encode(CharBuffer.wrap(raw));
				// Copies exactly the remaining bytes, because the encoder's backing array may be
				// longer than its content.
				byte[] content = new byte[bytes.remaining()];
				bytes.get(content);
				encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(content);
			} catch (CharacterCodingException failure) {
				throw new QueryEvaluationException("Unsupported blank-node identifier: malformed UTF-16", failure);
			}
			// A transient id has the shape prefix, 36-character UUID, '_', payload. UUID text
			// contains no underscore, although the URL-safe Base64 payload may.
			String wire = origins.isReference(node)
					? STORED + encoded
					: TRANSIENT + responseScope + '_' + encoded;
			return VALUES.createBNode(wire);
		});
	}

	/** Restores blank nodes carrying a negotiated envelope; any other blank node is rejected as malformed. */
	public static Value decode(Value value) {
		return map(value, BNodeOriginTransport::decodeNode);
	}

	private static BNode decodeNode(BNode node) {
		String wire = node.getID();
		String value;
		boolean stored;
		if (wire.startsWith(STORED)) {
			stored = true;
			value = wire.substring(STORED.length());
		} else if (wire.startsWith(TRANSIENT)) {
			stored = false;
			// The first underscore after the prefix ends the scope, so underscores inside the
			// payload cannot move the split point.
			int separator = wire.indexOf('_', TRANSIENT.length());
			if (separator < 0) {
				throw malformed();
			}
			String scope = wire.substring(TRANSIENT.length(), separator);
			try {
				// The round trip rejects text that UUID.fromString accepts but does not print back
				// identically, such as uppercase hex digits.
				if (!UUID.fromString(scope).toString().equals(scope)) {
					throw malformed();
				}
			} catch (IllegalArgumentException failure) {
				throw malformed();
			}
			value = wire.substring(separator + 1);
		} else {
			throw malformed();
		}
		try {
			// The decoder throws IllegalArgumentException on characters outside the URL-safe
			// alphabet, and it accepts padding. Comparing against the unpadded re-encoding demands
			// the exact form the encoder writes, so "YQ==" is rejected even though it yields the
			// same byte.
			byte[] decoded = Base64.getUrlDecoder().decode(value);
			if (!Base64.getUrlEncoder().withoutPadding().encodeToString(decoded).equals(value)) {
				throw malformed();
			}
			// REPORT rejects byte sequences that are not valid UTF-8; the resulting
			// CharacterCodingException is turned into the envelope error below.
			String raw = StandardCharsets.UTF_8.newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(decoded))
					.toString();
			return RepositoryBNode.fromNegotiatedResult(wire, raw, stored);
		} catch (IllegalArgumentException | CharacterCodingException failure) {
			throw new QueryEvaluationException("Malformed negotiated blank-node origin envelope", failure);
		}
	}

	private static QueryEvaluationException malformed() {
		return new QueryEvaluationException("Malformed negotiated blank-node origin envelope");
	}

	/**
	 * Values other than blank nodes and triple terms pass through, including null. A triple term
	 * is rebuilt only when its subject or object changed identity; the predicate is never mapped.
	 */
	private static Value map(Value value, UnaryOperator<BNode> nodes) {
		if (value instanceof BNode) {
			return nodes.apply((BNode) value);
		}
		if (value instanceof TripleTerm) {
			TripleTerm triple = (TripleTerm) value;
			Value subject = map(triple.getSubject(), nodes);
			Value object = map(triple.getObject(), nodes);
			return subject == triple.getSubject() && object == triple.getObject()
					? value
					: VALUES.createTripleTerm((Resource) subject, triple.getPredicate(), object);
		}
		return value;
	}

	/**
	 * The row is copied into a MapBindingSet only on the first changed value, and later changes
	 * overwrite bindings in that copy. An unchanged row comes back as the same object, which lets
	 * callers compare by identity.
	 */
	public static BindingSet map(BindingSet row, UnaryOperator<Value> values) {
		MapBindingSet result = null;
		for (var binding : row) {
			Value mapped = values.apply(binding.getValue());
			if (mapped != binding.getValue()) {
				if (result == null) {
					result = new MapBindingSet(row.size());
					for (var original : row) {
						result.addBinding(original);
					}
				}
				result.setBinding(binding.getName(), mapped);
			}
		}
		return result == null ? row : result;
	}

	/**
	 * The predicate is never mapped. A null context reaches the operator; the encoder and decode
	 * return it unchanged, so the statement keeps its default-graph context.
	 */
	public static Statement map(Statement statement, UnaryOperator<Value> values) {
		Value subject = values.apply(statement.getSubject());
		Value object = values.apply(statement.getObject());
		Value context = values.apply(statement.getContext());
		return subject == statement.getSubject() && object == statement.getObject()
				&& context == statement.getContext()
						? statement
						: VALUES.createStatement((Resource) subject, statement.getPredicate(), object,
								(Resource) context);
	}

	/**
	 * Rows are converted one by one as the wrapper is iterated. Binding names come from the source
	 * result, because the constructor receives an empty list.
	 */
	public static TupleQueryResult map(TupleQueryResult result, UnaryOperator<Value> values) {
		return new IteratingTupleQueryResult(Collections.emptyList(),
				new ConvertingIteration<BindingSet, BindingSet>(result) {
					@Override
					protected BindingSet convert(BindingSet row) {
						return map(row, values);
					}
				}) {
			@Override
			public List<String> getBindingNames() {
				return result.getBindingNames();
			}
		};
	}

	/**
	 * Statements are converted as the wrapper is iterated. Namespaces are read from the source
	 * result rather than from the empty map given to the constructor.
	 */
	public static GraphQueryResult map(GraphQueryResult result, UnaryOperator<Value> values) {
		return new IteratingGraphQueryResult(Collections.emptyMap(),
				new ConvertingIteration<Statement, Statement>(result) {
					@Override
					protected Statement convert(Statement statement) {
						return map(statement, values);
					}
				}) {
			@Override
			public Map<String, String> getNamespaces() {
				return result.getNamespaces();
			}
		};
	}

	/**
	 * Only statements are rewritten; every other event goes to the handler through the wrapper
	 * unchanged.
	 */
	public static RDFHandler map(RDFHandler handler, UnaryOperator<Value> values) {
		return new RDFHandlerWrapper(handler) {
			@Override
			public void handleStatement(Statement statement) {
				super.handleStatement(map(statement, values));
			}
		};
	}

	/**
	 * Each callback is forwarded unchanged except handleSolution, whose row is mapped first.
	 */
	public static TupleQueryResultHandler map(TupleQueryResultHandler handler, UnaryOperator<Value> values) {
		return new TupleQueryResultHandler() {
			@Override
			public void handleBoolean(boolean value) throws QueryResultHandlerException {
				handler.handleBoolean(value);
			}

			@Override
			public void handleLinks(List<String> links) throws QueryResultHandlerException {
				handler.handleLinks(links);
			}

			@Override
			public void startQueryResult(List<String> names) throws TupleQueryResultHandlerException {
				handler.startQueryResult(names);
			}

			@Override
			public void endQueryResult() throws TupleQueryResultHandlerException {
				handler.endQueryResult();
			}

			@Override
			public void handleSolution(BindingSet row) throws TupleQueryResultHandlerException {
				handler.handleSolution(map(row, values));
			}
		};
	}
}
