/*
 * Registers the web interface's HTTP routes on a Vert.x RouteMatcher. Each route is a fixed path
 * under /pages/jpages and maps to a controller or page object for group administration, diagrams,
 * storage settings, device firmware or energy price. The constructor calls one init method per
 * area. Each init method creates its controller objects once and registers anonymous handlers that
 * capture them, so every request to that area shares the same instances. A typical handler reads
 * the sid query parameter, sometimes waits for the whole body through bodyHandler, passes both to
 * the controller, and writes the returned string as the reply before closing it. Two GET routes
 * send a file back as a download, and the firmware upload route streams a multipart file to a
 * temporary path before handing that path to the controller.
 */
package de.eq3.ccu.server.internal;

import de.eq3.ccu.groupadministration.http.service.GroupAdministrationController;
import de.eq3.ccu.measurement.http.service.DiagramControlListPage;
import de.eq3.ccu.measurement.http.service.DiagramSettingsController;
import de.eq3.ccu.measurement.http.service.NewDiagrammDialog;
import de.eq3.ccu.system.http.service.DeviceFirmwareController;
import de.eq3.ccu.system.http.service.DeviceFirmwarePage;
import de.eq3.ccu.system.http.service.EnergyPriceController;
import de.eq3.ccu.system.http.service.StorageSettingsController;
import de.eq3.ccu.system.http.service.StorageSettingsDialog;
import de.eq3.lib.util.Eq3Logger;

import java.io.File;

import org.vertx.java.core.Handler;
import org.vertx.java.core.Vertx;
import org.vertx.java.core.buffer.Buffer;
import org.vertx.java.core.http.HttpServerFileUpload;
import org.vertx.java.core.http.HttpServerRequest;
import org.vertx.java.core.http.RouteMatcher;

/**
 * As a RouteMatcher it sends each request to the handler registered for that request's method and
 * path. Every route exists once the constructor returns, so no further setup call is needed.
 */
public class HMServerRouteMatcher extends RouteMatcher {
	/**
	 * Static, so it is shared by all instances. Every handler logs the request URI at debug level
	 * before doing any other work.
	 */
	private static Eq3Logger log = new Eq3Logger(HMServerRouteMatcher.class);

	/**
	 * Used only by the group save and delete routes, which hand it to GroupRequestHandle.
	 */
	private Vertx vertx;

	/**
	 * Constructor
	 */
	public HMServerRouteMatcher(Vertx vertx) {
		// Assigned before the init methods run. The group handlers read this field each time a
		// request arrives, not when they are registered.
		this.vertx = vertx;

		// The six init calls only add routes. Checked path by path, no path is registered twice
		// for the same HTTP method, so the order of these calls does not change which handler
		// answers a request.
		this.initGroupAdministrationControllerCalls();
		this.initDiagramControlListPageCalls();
		this.initDiagramSettingsControllerCalls();
		this.initStorageSettingsCalls();
		this.initDeviceFirmwareCalls();
		this.initEnergyPriceControllerCalls();
	}

	/**
	 * A single GroupAdministrationController serves every group route below, so any state it keeps
	 * is shared across all requests and sessions.
	 */
	private void initGroupAdministrationControllerCalls() {
		final GroupAdministrationController groupAdministrationController = new GroupAdministrationController();
		post("/pages/jpages/group/delete", new Handler<HttpServerRequest>() {
			@Override
			public void handle(HttpServerRequest request) {
				log.debug("delte group request: " + request.uri());
				// sid comes from the query string, even on POST. It is null when absent and is
				// passed on unchanged.
				String sid = request.params().get("sid");
				// Unlike most group routes, the body goes to a GroupRequestHandle, which also gets
				// the response and the Vert.x instance and writes the reply itself. The last
				// argument is 2 here and 1 in the save route.
				GroupRequestHandle groupRequestHandle = new GroupRequestHandle(vertx, request.response(), sid,
						2);
				// The handle object is called once, with the complete body, after the request has
				// fully arrived.
				request.bodyHandler(groupRequestHandle);
			}
		});

		post("/pages/jpages/group/suitableGroupMembers", new Handler<HttpServerRequest>() {
			@Override
			public void handle(final HttpServerRequest request) {
				log.debug("request: " + request.uri());
				final String sid = request.params().get("sid");
				// bodyHandler buffers the entire request body and calls this handler once at the
				// end, so the controller always receives the whole body as one string. request is
				// final so the inner class can reach it.
				request.bodyHandler(new Handler<Buffer>() {
					@Override
					public void handle(Buffer buffer) {
						// toString() decodes the bytes with Buffer's default charset.
						String body = buffer.toString();
						// The header must be set before end(), because end() sends the headers and
						// body together. close() then shuts the connection once the reply has been
						// written.
						request.response().putHeader("Content-Type", "text/html");
						request.response().end(groupAdministrationController.suitableGroupMembers(sid, body));
						request.response().close();
					}
				});
			}
		});

		post("/pages/jpages/group/assignedGroupMembers", new Handler<HttpServerRequest>() {
			@Override
			public void handle(HttpServerRequest request) {
				log.debug("request: " + request.uri());
				final String sid = request.params().get("sid");
				request.bodyHandler(new Handler<Buffer>() {
					@Override
					public void handle(Buffer buffer) {
						String body = buffer.toString();
						request.response().putHeader("Content-Type", "text/html");
						request.response().end(groupAdministrationController.assignedGroupMembers(sid, body));
						request.response().close();
					}
				});
			}
		});

		post("/pages/jpages/group/save", new Handler<HttpServerRequest>() {
			@Override
			public void handle(HttpServerRequest request) {
				log.debug("Save group Command started: request: " + request.uri());
				String sid = request.params().get("sid");
				// Same flow as the delete route, but with 1 as the last argument. The handle
				// object ends the response, so this handler writes nothing itself.
				GroupRequestHandle groupRequestHandle = new GroupRequestHandle(vertx, request.response(), sid,
						1);
				request.bodyHandler(groupRequestHandle);
			}
		});

		// The edit, addDevice, listPossibleGroups, configureDevices and checkGroupAssignment
		// routes use the same pattern: wait for the body, then reply with the controller's string
		// as HTML.
		post("/pages/jpages/group/edit", new Handler<HttpServerRequest>() {
			@Override
			public void handle(HttpServerRequest request) {
				log.debug("request: " + request.uri());
				final String sid = request.params().get("sid");
				request.bodyHandler(new Handler<Buffer>() {
					@Override
					public void handle(Buffer buffer) {
						String body = buffer.toString();
						request.response().putHeader("Content-Type", "text/html");
						request.response().end(groupAdministrationController.edit(sid, body));
						request.response().close();
					}
				});
			}
		});

		post("/pages/jpages/group/addDevice", new Handler<HttpServerRequest>() {
			@Override
			public void handle(HttpServerRequest request) {
				log.debug("request: " + request.uri());
				final String sid = request.params().get("sid");

				request.bodyHandler(new Handler<Buffer>() {
					@Override
					public void handle(Buffer buffer) {
						String body = buffer.toString();
						request.response().putHeader("Content-Type", "text/html");
						request.response().end(groupAdministrationController.addDevice(sid, body));
						request.response().close();
					}
				});
			}
		});

		get("/pages/jpages/group/create", new Handler<HttpServerRequest>() {
			@Override
			public void handle(HttpServerRequest request) {
				// The GET variant of create reads no body and answers straight away using only
				// sid.
				log.debug("request: " + request.uri());
				String sid = request.params().get("sid");
				request.response().putHeader("Content-Type", "text/html");
				request.response().end(groupAdministrationController.create(sid));
				request.response().close();
			}
		});

		// Same path as the GET route above. RouteMatcher picks the handler by method, so only a
		// POST reaches createGroupWithGroupMember with the body.
		post("/pages/jpages/group/create", new Handler<HttpServerRequest>() {
			@Override
			public void handle(HttpServerRequest request) {
				log.debug("request: " + request.uri());
				final String sid = request.params().get("sid");
				request.bodyHandler(new Handler<Buffer>() {
					@Override
					public void handle(Buffer buffer) {
						String body = buffer.toString();
						request.response().putHeader("Content-Type", "text/html");
						request.response().end(groupAdministrationController.createGroupWithGroupMember(sid, body));
						request.response().close();
					}
				});
			}
		});

		post("/pages/jpages/group/list", new Handler<HttpServerRequest>() {
			@Override
			public void handle(HttpServerRequest request) {
				log.debug("request: " + request.uri());
				final String sid = request.params().get("sid");
				request.bodyHandler(new Handler<Buffer>() {
					@Override
					public void handle(Buffer buffer) {
						String body = buffer.toString();
						String response = groupAdministrationController.list(sid, body);
						request.response().putHeader("Content-Type", "text/html");
						// Only this route encodes its reply as ISO-8859-1; all the others use
						// end(String) with its default encoding. The Content-Type header names no
						// charset in either case.
						request.response().end(response, "ISO-8859-1");
						request.response().close();
					}
				});
			}
		});

		post("/pages/jpages/group/listPossibleGroups", new Handler<HttpServerRequest>() {
			@Override
			public void handle(HttpServerRequest request) {
				log.debug("request: " + request.uri());
				final String sid = request.params().get("sid");
				request.bodyHandler(new Handler<Buffer>() {
					@Override
					public void handle(Buffer buffer) {
						String body = buffer.toString();
						request.response().putHeader("Content-Type", "text/html");
						request.response().end(groupAdministrationController.listPossibleGroups(sid, body));
						request.response().close();
					}
				});
			}
		});

		post("/pages/jpages/group/configureDevices", new Handler<HttpServerRequest>() {
			@Override
			public void handle(HttpServerRequest request) {
				log.debug("request: " + request.uri());
				final String sid = request.params().get("sid");
				request.bodyHandler(new Handler<Buffer>() {
					@Override
					public void handle(Buffer buffer) {
						String body = buffer.toString();
						request.response().putHeader("Content-Type", "text/html");
						request.response().end(groupAdministrationController.configureDevices(sid, body));
						request.response().close();
					}
				});
			}
		});

		post("/pages/jpages/group/checkGroupAssignment", new Handler<HttpServerRequest>() {
			@Override
			public void handle(HttpServerRequest request) {
				log.debug("request: " + request.uri());
				final String sid = request.params().get("sid");
				request.bodyHandler(new Handler<Buffer>() {
					@Override
					public void handle(Buffer buffer) {
						String body = buffer.toString();
						request.response().putHeader("Content-Type", "text/html");
						request.response().end(groupAdministrationController.checkGroupAssignment(sid, body));
						request.response().close();
					}
				});
			}
		});



	}

	/**
	 * These are the diagram viewing routes. Apart from the first, they read numeric and text
	 * parameters from the query string even on POST, and none of them reads the body.
	 */
	private void initDiagramControlListPageCalls() {
		final DiagramControlListPage diagramControlListPage = new DiagramControlListPage();
		post("/pages/jpages/diagram/control", new Handler<HttpServerRequest>() {
			@Override
			public void handle(HttpServerRequest request) {
				log.debug("request: " + request.uri());
				String sid = request.params().get("sid");
				// This POST route ignores the body; the page depends on sid alone.
				request.response().putHeader("Content-Type", "text/html");
				request.response().end(diagramControlListPage.index(sid));
				request.response().close();
			}
		});

		post("/pages/jpages/diagram/control/show", new Handler<HttpServerRequest>() {
			@Override
			public void handle(HttpServerRequest request) {
				log.debug("request: " + request.uri());
				String sid = request.params().get("sid");
				// diagramid and consolidationFunction must be present decimal integers.
				// Integer.parseInt turns "3" into 3 but throws NumberFormatException for null or
				// for "3a", and that leaves this handler before any header is set.
				Integer diagramId = Integer.parseInt(request.params().get("diagramid"));
				// start, end, timePeriod and language are passed through as strings and are null
				// when absent. Their format is up to showDiagram.
				String strCustomPeriodStart = request.params().get("start");
				String strCustomPeriodEnd = request.params().get("end");
				String timePeriod = request.params().get("timePeriod");
				String language = request.params().get("language");
				Integer consolidationFunction = Integer.parseInt(request.params().get("consolidationFunction"));
				request.response().putHeader("Content-Type", "text/html");
				// consolidationFunction goes to showDiagram before timePeriod and language, which
				// is not the order in which they were read above.
				request.response().end(diagramControlListPage.showDiagram(sid, diagramId, strCustomPeriodStart,
						strCustomPeriodEnd, consolidationFunction, timePeriod, language));
				request.response().close();
			}
		});

		post("/pages/jpages/diagram/control/settings", new Handler<HttpServerRequest>() {
			@Override
			public void handle(HttpServerRequest request) {
				log.debug("request: " + request.uri());
				String sid = request.params().get("sid");
				Integer diagramId = Integer.parseInt(request.params().get("diagramid"));
				request.response().putHeader("Content-Type", "text/html");
				// getSettings also needs a numeric diagramid, parsed under the same rules as in
				// the show route.
				request.response().end(diagramControlListPage.getSettings(sid, diagramId));
				request.response().close();
			}
		});

		get("/pages/jpages/diagram/control/export", new Handler<HttpServerRequest>() {
			@Override
			public void handle(HttpServerRequest request) {
				log.debug("request: " + request.uri());
				String sid = request.params().get("sid");
				// Same parsing rules as the show route. getDownload receives no timePeriod, only
				// start, end, consolidationFunction and language.
				Integer diagramId = Integer.parseInt(request.params().get("diagramid"));
				String strCustomPeriodStart = request.params().get("start");
				String strCustomPeriodEnd = request.params().get("end");
				String language = request.params().get("language");
				Integer consolidationFunction = Integer.parseInt(request.params().get("consolidationFunction"));
				File response = diagramControlListPage.getDownload(sid, diagramId, strCustomPeriodStart,
						strCustomPeriodEnd, consolidationFunction, language);
				// A null File produces a fixed HTML page holding the ${sessionInvalid} and
				// ${forward} placeholders, a translatePage() call and a link to /index.htm.
				if (response == null) {
					request.response().putHeader("Content-Type", "text/html");
					request.response().end("<html><head></head><body><script type=\"text/javascript\">translatePage();</script><p>${sessionInvalid}</p><p><a href=\"/index.htm\">${forward}</a></p></body></html>");
				} else {
					// application/octet-stream together with an attachment disposition tells the
					// browser to save the file rather than display it. The offered name is the
					// File's last path element.
					request.response().putHeader("Content-Type", "application/octet-stream");
					request.response().putHeader("Content-Disposition", "attachment; filename = \"" + response.getName()
							+ "\"");
					// sendFile streams the file from its absolute path and completes the response,
					// which is why this branch has no end() call.
					request.response().sendFile(response.getAbsolutePath());
					request.response().close();
				}

			}
		});
	}

	private void initDiagramSettingsControllerCalls() {
		// The settings controller and the new-diagram dialog are each created once here and shared
		// by all diagram settings routes.
		final DiagramSettingsController diagramSettingsController = new DiagramSettingsController();
		final NewDiagrammDialog newDiagrammDialog = new NewDiagrammDialog();

		// all() registers the route for every HTTP method, so the dialog page can be fetched by
		// GET or POST. Only sid is used.
		all("/pages/jpages/diagram/NewDiagramDialog.htm", new Handler<HttpServerRequest>() {
			@Override
			public void handle(HttpServerRequest request) {
				log.debug("request: " + request.uri());
				String sid = request.params().get("sid");
				request.response().putHeader("Content-Type", "text/html");
				request.response().end(newDiagrammDialog.index(sid));
				request.response().close();
			}
		});

		all("/pages/jpages/diagram/settings", new Handler<HttpServerRequest>() {
			@Override
			public void handle(HttpServerRequest request) {
				log.debug("request: " + request.uri());
				String sid = request.params().get("sid");
				request.response().putHeader("Content-Type", "text/html");
				// The settings index, like the dialog above, depends on sid alone.
				request.response().end(diagramSettingsController.index(sid));
				request.response().close();
			}
		});

		post("/pages/jpages/diagram/settings/delete", new Handler<HttpServerRequest>() {
			@Override
			public void handle(HttpServerRequest request) {
				log.debug("request: " + request.uri());
				final String sid = request.params().get("sid");
				request.bodyHandler(new Handler<Buffer>() {
					@Override
					public void handle(Buffer buffer) {
						String body = buffer.toString();
						request.response().putHeader("Content-Type", "text/html");
						request.response().end(diagramSettingsController.deleteDiagram(sid, body));
						request.response().close();
					}
				});
			}
		});

		post("/pages/jpages/diagram/settings/showDiagramType", new Handler<HttpServerRequest>() {
			@Override
			public void handle(HttpServerRequest request) {
				log.debug("request: " + request.uri());
				String sid = request.params().get("sid");
				request.response().putHeader("Content-Type", "text/html");
				// Opening the diagram type dialog needs only sid; the body is never read.
				request.response().end(diagramSettingsController.showDiagramTypeDialog(sid));
				request.response().close();
			}
		});

		post("/pages/jpages/diagram/settings/showAdd", new Handler<HttpServerRequest>() {
			@Override
			public void handle(HttpServerRequest request) {
				log.debug("request: " + request.uri());
				final String sid = request.params().get("sid");
				// diagramType is a query parameter. A missing or non-numeric value makes parseInt
				// throw NumberFormatException before any reply is written.
				Integer diagramType = Integer.parseInt(request.params().get("diagramType"));
				request.response().putHeader("Content-Type", "text/html");
				request.response().end(diagramSettingsController.showAddingDiagram(sid, diagramType));
				request.response().close();
			}
		});

		post("/pages/jpages/diagram/settings/showEdit", new Handler<HttpServerRequest>() {
			@Override
			public void handle(HttpServerRequest request) {
				log.debug("request: " + request.uri());
				final String sid = request.params().get("sid");
				request.bodyHandler(new Handler<Buffer>() {
					@Override
					public void handle(Buffer buffer) {
						String body = buffer.toString();
						request.response().putHeader("Content-Type", "text/html");
						// The edit, save, delete and flag routes all pass the raw body with sid to
						// the controller and send back its string unchanged.
						request.response().end(diagramSettingsController.showEditDiagram(sid, body));
						request.response().close();
					}
				});
			}
		});

		post("/pages/jpages/diagram/settings/save", new Handler<HttpServerRequest>() {
			@Override
			public void handle(HttpServerRequest request) {
				log.debug("request: " + request.uri());
				final String sid = request.params().get("sid");
				request.bodyHandler(new Handler<Buffer>() {
					@Override
					public void handle(Buffer buffer) {
						String body = buffer.toString();
						request.response().putHeader("Content-Type", "text/html");
						request.response().end(diagramSettingsController.saveDiagram(sid, body));
						request.response().close();
					}
				});
			}
		});

		post("/pages/jpages/diagram/settings/removeDataSource", new Handler<HttpServerRequest>() {
			@Override
			public void handle(HttpServerRequest request) {
				log.debug("request: " + request.uri());
				final String sid = request.params().get("sid");
				request.bodyHandler(new Handler<Buffer>() {
					@Override
					public void handle(Buffer buffer) {
						String body = buffer.toString();
						request.response().putHeader("Content-Type", "text/html");
						// The two data-source routes pass the body through untouched. Which source
						// is added or removed is decided by the controller from that body.
						request.response().end(diagramSettingsController.removeDataSourceOfDiagram(sid, body));
						request.response().close();
					}
				});
			}
		});

		post("/pages/jpages/diagram/settings/addDataSource", new Handler<HttpServerRequest>() {
			@Override
			public void handle(HttpServerRequest request) {
				log.debug("request: " + request.uri());
				final String sid = request.params().get("sid");
				request.bodyHandler(new Handler<Buffer>() {
					@Override
					public void handle(Buffer buffer) {
						String body = buffer.toString();
						request.response().putHeader("Content-Type", "text/html");
						request.response().end(diagramSettingsController.addDataSourceToDiagram(sid, body));
						request.response().close();
					}
				});
			}
		});

		// The active, operable and visible routes differ only in which setter on the controller
		// receives sid and the body.
		post("/pages/jpages/diagram/settings/active", new Handler<HttpServerRequest>() {
			@Override
			public void handle(HttpServerRequest request) {
				log.debug("request: " + request.uri());
				final String sid = request.params().get("sid");
				request.bodyHandler(new Handler<Buffer>() {
					@Override
					public void handle(Buffer buffer) {
						String body = buffer.toString();
						request.response().putHeader("Content-Type", "text/html");
						request.response().end(diagramSettingsController.setActiveFlagOfDiagram(sid, body));
						request.response().close();
					}
				});
			}
		});

		post("/pages/jpages/diagram/settings/operable", new Handler<HttpServerRequest>() {
			@Override
			public void handle(HttpServerRequest request) {
				log.debug("request: " + request.uri());
				final String sid = request.params().get("sid");
				request.bodyHandler(new Handler<Buffer>() {
					@Override
					public void handle(Buffer buffer) {
						String body = buffer.toString();
						request.response().putHeader("Content-Type", "text/html");
						request.response().end(diagramSettingsController.setOperableFlagOfDiagram(sid, body));
						request.response().close();
					}
				});
			}
		});

		post("/pages/jpages/diagram/settings/visible", new Handler<HttpServerRequest>() {
			@Override
			public void handle(HttpServerRequest request) {
				log.debug("request: " + request.uri());
				final String sid = request.params().get("sid");
				request.bodyHandler(new Handler<Buffer>() {
					@Override
					public void handle(Buffer buffer) {
						String body = buffer.toString();
						request.response().putHeader("Content-Type", "text/html");
						request.response().end(diagramSettingsController.setVisibleFlagOfDiagram(sid, body));
						request.response().close();
					}
				});
			}
		});
	}

	private void initStorageSettingsCalls() {

		// The controller carries out the storage actions and the dialog renders the page. Both are
		// shared by every storage route.
		final StorageSettingsController storageSettingsController = new StorageSettingsController();
		final StorageSettingsDialog storageSettingsDialog = new StorageSettingsDialog();

		/**
		 * gain information about the storage.
		 */
		post("/pages/jpages/system/StorageSettings/show", new Handler<HttpServerRequest>() {
			@Override
			public void handle(HttpServerRequest request) {
				log.debug("request: " + request.uri());
				String sid = request.params().get("sid");
				request.response().putHeader("Content-Type", "text/html");
				// The show, initialize and eject routes act on sid alone and never read the
				// request body.
				request.response().end(storageSettingsController.show(sid));
				request.response().close();
			}
		});

		/**
		 * initialize the storage.
		 */
		post("/pages/jpages/system/StorageSettings/initialize", new Handler<HttpServerRequest>() {
			@Override
			public void handle(HttpServerRequest request) {
				log.debug("request: " + request.uri());
				String sid = request.params().get("sid");
				request.response().putHeader("Content-Type", "text/html");
				request.response().end(storageSettingsController.initialize(sid));
				request.response().close();
			}
		});

		/**
		 * eject the storage.
		 */
		post("/pages/jpages/system/StorageSettings/eject", new Handler<HttpServerRequest>() {
			@Override
			public void handle(HttpServerRequest request) {
				log.debug("request: " + request.uri());
				String sid = request.params().get("sid");
				request.response().putHeader("Content-Type", "text/html");
				request.response().end(storageSettingsController.eject(sid));
				request.response().close();
			}
		});

		/**
		 * backup on the storage.
		 */
		get("/pages/jpages/system/StorageSettings/backup", new Handler<HttpServerRequest>() {
			@Override
			public void handle(HttpServerRequest request) {
				log.debug("request: " + request.uri());
				String sid = request.params().get("sid");
				// Same download pattern as the diagram export: null produces the session page,
				// otherwise the file is streamed as an attachment.
				File response = storageSettingsController.backup(sid);
				if (response == null) {
					request.response().putHeader("Content-Type", "text/html");
					request.response().end("<html><head></head><body><script type=\"text/javascript\">translatePage();</script><p>${sessionInvalid}</p><p><a href=\"/index.htm\">${forward}</a></p></body></html>");
				} else {
					request.response().putHeader("Content-Type", "application/octet-stream");
					request.response().putHeader("Content-Disposition", "attachment; filename = \"" + response.getName()
							+ "\"");
					request.response().sendFile(response.getAbsolutePath());
					request.response().close();
				}
			}
		});

		/**
		 * render the index page.
		 */
		all("/pages/jpages/system/StorageSettingsDialog.htm", new Handler<HttpServerRequest>() {
			@Override
			public void handle(HttpServerRequest request) {
				log.debug("request: " + request.uri());
				String sid = request.params().get("sid");
				request.response().putHeader("Content-Type", "text/html");
				// Registered with all(), so the dialog page answers any HTTP method.
				request.response().end(storageSettingsDialog.index(sid));
				request.response().close();
			}
		});
	}

	private void initDeviceFirmwareCalls() {
		// Of all the routes in this class, only the upload route below streams request data to a
		// file.
		final DeviceFirmwareController deviceFirmwareController = new DeviceFirmwareController();
		final DeviceFirmwarePage deviceFirmwarePage = new DeviceFirmwarePage();

		/**
		 * delete a firmware.
		 */
		post("/pages/jpages/system/DeviceFirmware/deleteFirmware", new Handler<HttpServerRequest>() {
			@Override
			public void handle(HttpServerRequest request) {
				log.debug("request: " + request.uri());
				final String sid = request.params().get("sid");
				request.bodyHandler(new Handler<Buffer>() {
					@Override
					public void handle(Buffer buffer) {
						String body = buffer.toString();
						request.response().putHeader("Content-Type", "text/html");
						// The body is passed unparsed; what it selects for deletion is left to the
						// controller.
						request.response().end(deviceFirmwareController.delete(sid, body));
						request.response().close();
					}
				});
			}
		});

		post("/pages/jpages/system/DeviceFirmware/showChangelog", new Handler<HttpServerRequest>() {
			@Override
			public void handle(HttpServerRequest request) {
				log.debug("request: " + request.uri());
				final String sid = request.params().get("sid");
				request.bodyHandler(new Handler<Buffer>() {
					@Override
					public void handle(Buffer buffer) {
						String body = buffer.toString();
						request.response().putHeader("Content-Type", "text/html");
						// showChangelog follows the same body-then-reply pattern as
						// deleteFirmware.
						request.response().end(deviceFirmwareController.showChangelog(sid, body));
						request.response().close();
					}
				});
			}
		});

		post("/pages/jpages/system/DeviceFirmware/addFirmware", new Handler<HttpServerRequest>() {
			@Override
			public void handle(HttpServerRequest request) {
				log.debug("request: " + request.uri());
				// This reply is sent when the uploaded file's name is rejected.
				final String errorAddNewFile = "${addDevFirmwareInvalid}";
				final String sid = request.params().get("sid");
				// Must be set before the body arrives. Without it Vert.x does not decode the
				// multipart form, and uploadHandler is never called.
				request.expectMultiPart(true);
				// Called for each file part of the multipart body.
				request.uploadHandler(new Handler<HttpServerFileUpload>() {
					@Override
					public void handle(final HttpServerFileUpload upload) {
						// getName() keeps only the last path element of the client's name, so
						// "updates/fw.tgz" becomes "fw.tgz" and directory parts never reach
						// getTempFirmwarePath.
						final String uploadFileName = new File(upload.filename()).getName();
						// The temporary path is built before the name is checked, but it is used
						// only in the accepted branch below.
						final String tempFile = deviceFirmwareController.getTempFirmwarePath(uploadFileName);
						// getName() can still yield "", "." or "..", for example for "" or
						// "dir/..". Those names, and any name isValidFilename rejects, never reach
						// the file system nor addFirmware, whose handlers are only registered for an
						// accepted name; the request is answered with the placeholder error instead.
						if (!uploadFileName.isEmpty() && !".".equals(uploadFileName) && !"..".equals(uploadFileName)
								&& deviceFirmwareController.isValidFilename(uploadFileName)) {
							// Registered before streaming starts so that a failure while writing
							// is caught. In that case the reply is a failure placeholder and
							// addFirmware is not called.
							upload.exceptionHandler(new Handler<Throwable>() {
								@Override
								public void handle(Throwable event) {
									request.response().putHeader("Content-Type", "text/html");
									request.response().end("${addDevFirmwareFailed}");
									request.response().close();
								}
							});

							// Runs only after the whole part has been written to tempFile. The
							// file is complete at that point, so addFirmware is called here and
							// its result becomes the reply.
							upload.endHandler(new Handler<Void>() {
								@Override
								public void handle(Void event) {
									String result = deviceFirmwareController.addFirmware(sid, tempFile);
									request.response().putHeader("Content-Type", "text/html");
									request.response().end(result);
									request.response().close();
								}
							});
							// Starts writing the part to tempFile. Both handlers above must
							// already be registered when this runs.
							upload.streamToFileSystem(tempFile);
						} else {
							// A rejected name gets the invalid-file reply, and nothing is written
							// to disk.
							request.response().putHeader("Content-Type", "text/html");
							request.response().end(errorAddNewFile);
							request.response().close();
						}
					}
				});
			}
		});

		all("/pages/jpages/devicefirmware", new Handler<HttpServerRequest>() {
			@Override
			public void handle(HttpServerRequest request) {
				log.debug("request: " + request.uri());
				String sid = request.params().get("sid");
				request.response().putHeader("Content-Type", "text/html");
				// The firmware page answers any HTTP method and uses only sid.
				request.response().end(deviceFirmwarePage.index(sid));
				request.response().close();
			}
		});
	}

	private void initEnergyPriceControllerCalls() {
		// Creates the single EnergyPriceController shared by the read and save routes below.
		final EnergyPriceController energyPriceController = new EnergyPriceController();

		/**
		 * get the price per kWh.
		 */
		post("/pages/jpages/system/EnergyPriceController/readPricePerKWh", new Handler<HttpServerRequest>() {
			@Override
			public void handle(HttpServerRequest request) {
				log.debug("request: " + request.uri());
				// This is the only route that replies with application/json and the only one that
				// reads neither sid nor the body. The controller is asked for the price with no
				// request data.
				request.response().putHeader("Content-Type", "application/json");
				request.response().end(energyPriceController.readPricePerKWh());
				request.response().close();
			}
		});

		/**
		 * save a new price per kWh.
		 */
		post("/pages/jpages/system/EnergyPriceController/savePricePerKWh", new Handler<HttpServerRequest>() {
			@Override
			public void handle(HttpServerRequest request) {
				log.debug("request: " + request.uri());
				final String sid = request.params().get("sid");
				request.bodyHandler(new Handler<Buffer>() {
					@Override
					public void handle(Buffer buffer) {
						// The raw body goes to savePricePerKWh unparsed. Any checking of the price
						// is up to the controller, and its string becomes the HTML reply.
						String body = buffer.toString();
						request.response().putHeader("Content-Type", "text/html");
						request.response().end(energyPriceController.savePricePerKWh(sid, body));
						request.response().close();
					}
				});
			}
		});
	}

}
