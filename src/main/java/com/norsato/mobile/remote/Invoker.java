/*
 * Sends remote calls and always answers with a Response instead of throwing. Each call becomes a
 * Request with a fresh id from a shared counter. The request is hex-serialized through a Packer
 * into the Transport's output. The reply is hex-unserialized, and ResponseMapper turns it into a
 * Response, rebuilding mapped objects with the shared MapperSet. A replaceable Filter wraps
 * invoke, longPoll and upgrade: it may answer before the transport is used, rewrite the reply, or
 * turn an exception into a Response. downloadToFile uses the same request encoding but streams the
 * reply body into the ImageFactory.
 */
package com.norsato.mobile.remote;

import com.norsato.ImageFactory;
import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.MapperSet;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;
import com.norsato.tern.serialize.HexSerializer;
import com.norsato.tern.serialize.HexUnserializer;
import com.norsato.tern.serialize.Packer;
import com.norsato.tern.serialize.SerializeMapped;
import com.norsato.tern.serialize.Serializer;
import com.norsato.tern.serialize.Unpacker;
import com.norsato.tern.serialize.Unserializer;
import com.norsato.tern.util.Misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.NoHttpResponseException;

/**
 * 此类是服务激发器(调用)。通过指定Transport，MapperSet，实现服务端操作
 *
 */
@SuppressWarnings("rawtypes")
public class Invoker {

	final Transport m_Transport;
	/**
	 * Used both to pack requests and to find the mapper for each mapped object inside a reply.
	 */
	final MapperSet m_Mappers;
	/**
	 * Source of request ids; incrementAndGet keeps them unique across threads, starting at 1.
	 */
	final AtomicInteger m_Ordinal;
	/**
	 * Stores downloaded bodies and is asked, through isOverdue, whether a cached file must be
	 * fetched again.
	 */
	ImageFactory m_ImageFactory;
	
	public Invoker(MapperSet mappers,Transport transport,ImageFactory imgFactory) {
		m_Mappers = mappers;
		m_Transport = transport;
		m_ImageFactory = imgFactory;
		m_Ordinal = new AtomicInteger();
	}


	/**
	 * A non-null result from onReqeust answers the call without touching the transport. onResponse
	 * may replace the decoded reply, and onError converts a failure into a reply; the callers fall
	 * back to a STATUS_EXCEPTION response when onError returns null.
	 */
	public static interface Filter {
		Response onReqeust(Request req);
		Response onResponse(Response rsp,Request req);
		Response onError(Exception err,Request req);
	}

	/**
	 * 默认过滤器：不拦截请求，原样返回响应，出错时记录日志并返回错误响应
	 */
	public static final Filter DEFAULT_FILTER = new Filter() {

		@Override
		public Response onReqeust(Request req) {return null;}

		@Override
		public Response onResponse(Response rsp,Request req) {return rsp;}

		@Override
		public Response onError(Exception err,Request req) {
			Misc._Logger.warn(err.toString(), err);
			// Socket, unknown-host and no-HTTP-response failures get STATUS_NETWORK_FAILED; every
			// other exception, including decoding errors, gets STATUS_EXCEPTION.
			// UnknownHostException is listed on its own because it is not a SocketException.
			if (err instanceof SocketException
					|| err instanceof UnknownHostException 
					|| err instanceof NoHttpResponseException) {
				return new Response(req.id, Response.STATUS_NETWORK_FAILED, err.toString());
			}
			return new Response(req.id, Response.STATUS_EXCEPTION, err.toString());
		}

	};

	/**
	 * Encodes a Request for sending only: entries _id and _method, then one entry per parameter
	 * under the parameter's own name, in array order. Decoding and metadata are not supported.
	 */
	public static final Mapper<Request> MAPPER_REQUEST = new Mapper<Request>() {

		@Override
		public Metadata getMetadata() {return null;} // NOT SUPPORT

		@Override
		public void toMapped(Request obj, Mapped mapped) {
			mapped.put("_id", Variant.valueOf(obj.id));
			mapped.put("_method", Variant.valueOf(obj.method));
			for (int i=0; i<obj.parameters.length; i++) {
				Parameter p = obj.parameters[i];
				mapped.put(p.name, new Variant(p.value, true));
			}
		}

		@Override
		public Request fromMapped(Mapped mapped) {
			return null; // NOT SUPPORT
		}

	};

	/**
	 * Decodes a reply holding the fields id, status and result; encoding is not supported. It is
	 * an inner class because nested mapped objects are resolved through the enclosing invoker's
	 * MapperSet.
	 */
	class ResponseMapper implements Mapper<Response> {

		@Override
		public Metadata getMetadata() {return null;} // NOT SUPPORT

		@SuppressWarnings({"unchecked" })
		public Response fromMapped(Mapped mapped) {
			// A single mapped result is rebuilt by the mapper registered under its metadata name.
			// A missing mapper throws NoSuchElementException naming the metadata, and the calling
			// method turns it into an error Response.
			Object rsp = mapped.get("result").getObject();

			if (rsp instanceof SerializeMapped) {
				SerializeMapped sm = (SerializeMapped) rsp;
				Mapper mapper = m_Mappers.getMapper(sm.getMetadata().getName());
				if (mapper == null) {
					throw new NoSuchElementException("\u6ca1\u6709\u5408\u9002\u7684\u6620\u5c04\u5668\uff1a"+sm.getMetadata());
				}
				rsp = mapper.fromMapped(sm);
			} else if (rsp != null && rsp.getClass().isArray()) {
				// An array result becomes a List of the same length. Each element is a Variant:
				// null or null-valued entries stay null, mapped entries are rebuilt as above, and
				// any other entry is unwrapped. For example, a null Variant followed by a mapped
				// object yields [null, rebuiltObject].
				Object[] arrays = (Object[]) rsp;
				if (arrays.length > 0) {
					List<Object> list = new ArrayList<Object>(arrays.length);
					for (int i=0; i<arrays.length; i++) {
						Variant var = (Variant) arrays[i];
						if  (var == null || var.isNull()) {
							list.add(null);
						} else if (var.getType() == Metatype.MAPPED) {
							SerializeMapped sm = (SerializeMapped) var.getObject();
							Mapper mapper = m_Mappers.getMapper(sm.getMetadata().getName());
							if (mapper == null) {
								throw new NoSuchElementException("\u6ca1\u6709\u5408\u9002\u7684\u6620\u5c04\u5668\uff1a"+sm.getMetadata());
							}
							list.add(mapper.fromMapped(sm));
						} else {
							list.add(var.getObject());
						}
					}
					rsp = list;
				} else {
					// An empty array becomes the shared immutable empty list, so callers cannot
					// add to it.
					rsp = Collections.emptyList();
				}
			}
			// Any other result, including null, passes through unchanged.
			return new Response(mapped.get("id").getInt(), mapped.get("status").getInt(), rsp);
		}

		public void toMapped(Response obj,Mapped mapped) {} // NOT SUPPORT


	}


	public MapperSet getMappers() {return m_Mappers;}

	/**
	 * Neither volatile nor locked; it is replaced only through setFilter.
	 */
	Filter m_Filter = DEFAULT_FILTER;

	/**
	 * Single-use adapter for one call. submitRequest writes the request, fetchResponse only
	 * prepares an Unpacker over the input, and the caller decodes the Response from it after the
	 * transport returns.
	 */
	final class Executer implements Transport.Executer {
		final Request request;
		Unpacker unpacker;
		Executer(Request req) { request = req;}

		@Override
		public void submitRequest(OutputStream output) throws IOException{
			Serializer s = new HexSerializer(output);
			Packer p = Packer.getInstance(m_Mappers);
			// The Packer is driven in the order begin, push, commit.
			p.begin(s);
			p.push(request,MAPPER_REQUEST);
			p.commit();
		}

		@Override
		public void fetchResponse(InputStream input) throws IOException {
			Unserializer s = new HexUnserializer(input);
			unpacker = Unpacker.getInstance(m_Mappers);
			unpacker.begin(s);
		}
	}

	/**
	 * Sends the same hex-encoded request as Executer, but hands the raw reply body to the
	 * ImageFactory under fileName instead of decoding it.
	 */
	final class Downloader implements Transport.Executer {

		final Request request;
		final String fileName;

		Downloader(Request req,String to) {
			request = req;
			fileName = to;
		}

		@Override
		public void submitRequest(OutputStream output) throws IOException{
			Serializer s = new HexSerializer(output);
			Packer p = Packer.getInstance(m_Mappers);
			p.begin(s);
			p.push(request, MAPPER_REQUEST);
			p.commit();
		}

		@Override
		public void fetchResponse(InputStream input) throws IOException {
			m_ImageFactory.save(fileName, input);
		}

		/**
		 * Handles a download that got no HTTP response by calling save with a null stream. Returns
		 * true if that succeeds; otherwise it reports the error to the filter, ignores the
		 * filter's Response, and returns false.
		 */
		boolean noHttpResponse() {
			try {
				m_ImageFactory.save(fileName, null);
				return true;
			} catch (Exception err) {
				m_Filter.onError(err, request);
				return false;
			}
		}

	}

	/**
	 * Installs a filter and returns the previous one; null restores DEFAULT_FILTER, so m_Filter is
	 * never null.
	 */
	public Filter setFilter(Filter f) {
		Filter r = m_Filter;
		m_Filter = null==f ? DEFAULT_FILTER : f;
		return r;
	}

	/**
	 * 通过服务器返回一个response
	 * @param req
	 */
	public Response invoke(Request req) {
		// A non-null answer from the filter skips the transport entirely.
		Response response = m_Filter.onReqeust(req);
		if (response == null) {
			Executer executer = new Executer(req);
			try {
				m_Transport.post(executer);
				// unpacker is set only in fetchResponse. If the transport returns without calling
				// it, the null dereference is caught below and becomes an error response.
				response = executer.unpacker.get(new ResponseMapper());
				response = m_Filter.onResponse(response, req);
			} catch (Exception err) {
				Misc._Logger.warn(err.toString(),err);
				response = m_Filter.onError(err, req);
				// Gives a non-null result even when a custom filter's onError returns null.
				if (null==response) {
					response = new Response(req.id, Response.STATUS_EXCEPTION,err.toString());
				}
			}
		}
		return response;
	}

	/**
	 * 无论有无异常，都会返回响应
	 * @param method
	 * @param params
	 */
	public Response invoke(String method,Parameter ... params) {
		// Ids come from the shared counter: the first call on a new invoker gets id 1, the next
		// gets 2.
		return invoke(new Request(m_Ordinal.incrementAndGet(), method, params));
	}

	public boolean downloadToFile(final String id, final String fileName, boolean usecache) {
		// Fetches when caching is off or the cached file is overdue; otherwise returns true
		// without any request.
		if (!usecache || m_ImageFactory.isOverdue(fileName)) {
			long ts = m_ImageFactory.getFile(fileName).lastModified();
			// A non-positive timestamp sends lastModified as null.
			Date gte = ts<=0 ? null : new Date(ts);
			Request req = new Request(m_Ordinal.incrementAndGet(),"download",
					Parameter.valueOf("id", id),
					Parameter.valueOf("lastModified",gte),
					Parameter.valueOf("filename", fileName));
			Downloader executer = new Downloader(req,fileName);
			try {
				// True here means only that the transport returned without throwing, after the
				// body was handed to save.
				m_Transport.post(executer);
				return true;
			} catch(NoHttpResponseException err) {
				// A missing HTTP response goes to noHttpResponse instead of being treated as a
				// failure.
				return executer.noHttpResponse();
			} catch(Exception err) {
				// The filter's Response is discarded; the caller only sees false.
				m_Filter.onError(err, req);
				return false;
			}
		}
		return true;
	}

	public Response longPoll(Parameter ... params) {
		Request req = new Request(m_Ordinal.incrementAndGet(),"poll",params);
		// Marks the request not to be logged and not to notify; the logging bit is read by
		// Request.isWriteLog.
		req.option = Request.OPTION_NOT_WRITE_LOG|Request.OPTION_UNNOTIFY;
		Response response = m_Filter.onReqeust(req);
		if (response == null) {
			Executer executer = new Executer(req);
			try {
				// Passes 0 and 90*1000 (90000) to the transport's longPoll; decoding then follows
				// the same path as invoke.
				m_Transport.longPoll(executer, 0, 90*1000);
				response = executer.unpacker.get(new ResponseMapper());
				response = m_Filter.onResponse(response, req);
			} catch(Exception err) {
				// Unlike invoke, the error is not logged here before the filter sees it.
				response = m_Filter.onError(err, req);
				if (null==response) {
					response = new Response(req.id, Response.STATUS_EXCEPTION,err.toString());
				}
			}
		}
		return response;
	}

	public Response upgrade(String method,Parameter ... params) {
		Request req = new Request(m_Ordinal.incrementAndGet(),method,params);
		req.option = Request.OPTION_NOT_WRITE_LOG|Request.OPTION_UNNOTIFY;
		Response response = m_Filter.onReqeust(req);
		if (response == null) {
			Executer executer = new Executer(req);
			try {
				// Same flow as longPoll but through the transport's upgrade; the stack trace is
				// printed before the filter sees the error.
				m_Transport.upgrade(executer);
				response = executer.unpacker.get(new ResponseMapper());
				response = m_Filter.onResponse(response, req);
			} catch (Exception err) {
				err.printStackTrace();
				response = m_Filter.onError(err, req);
				if (null==response) {
					response = new Response(req.id, Response.STATUS_EXCEPTION,err.toString());
				}
			}
		}
		return response;
	}

	

}
