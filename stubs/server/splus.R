# Stand-in for the S-PLUS server. Rserve (Rserve.conf) sources this file once at start; every
# client connection is then a forked R process of its own: one S-PLUS session. What the client
# stand-in (com.dorvilix.splus) calls is attached to the search list as "splus".
local({
  # S's session frame (frame 0): found by every evaluation of the session, never saved.
  frame0 <- new.env(parent = globalenv())

  # Opens a session: the working directory (created if missing), then the setup script.
  # Returns "" or the reason it failed.
  .splus.login <- function(dir, script) tryCatch({
    if (nzchar(dir)) {
      dir.create(dir, recursive = TRUE, showWarnings = FALSE)
      setwd(dir)
    }
    if (nzchar(script)) source(script, local = frame0)
    ""
  }, error = function(e) conditionMessage(e))

  # Evaluates S code as the S prompt would: what it prints, the value of the last expression as a
  # plain vector, the error message and the warnings. Assignments go to the evaluation's own
  # frame and are committed to the working database (position 1) when the evaluation completes.
  .splus.eval <- function(text, want.output, want.data, want.errors) {
    exprs <- tryCatch(parse(text = text, keep.source = FALSE), error = function(e) e)
    if (inherits(exprs, "error")) {
      msg <- conditionMessage(exprs)
      return(list(output = "", error = if (want.errors) msg else "", value = NULL,
                  warnings = character(),
                  incomplete = grepl("end of input|INCOMPLETE_STRING", msg)))
    }
    frame <- new.env(parent = frame0)
    warns <- character()
    lines <- character()
    out <- textConnection("lines", "w", local = TRUE)
    sink(out)
    res <- list(value = NULL, visible = FALSE)
    err <- tryCatch(withCallingHandlers({
      for (e in exprs) {
        res <- withVisible(eval(e, frame))
        if (res$visible && want.output) print(res$value)
      }
      for (name in ls(frame, all.names = TRUE))
        assign(name, get(name, envir = frame), envir = globalenv())
      ""
    }, warning = function(w) {
      warns <<- c(warns, conditionMessage(w))
      invokeRestart("muffleWarning")
    }), error = function(e) conditionMessage(e),
        interrupt = function(i) "Evaluation interrupted")
    sink()
    close(out)
    value <- res$value
    keep <- want.data && is.atomic(value) &&
      typeof(value) %in% c("double", "integer", "logical", "character", "raw")
    list(output = if (want.output && length(lines)) paste0(lines, "\n", collapse = "") else "",
         error = if (want.errors) err else "",
         value = if (keep) as.vector(value) else NULL,
         warnings = warns, incomplete = FALSE)
  }

  # java.graph: a graphics device writing to file, JPEG (the default), PNG, or SPJ, for which the
  # stand-in writes SVG (no served package writes SPJ). Widths and heights are in pixels; other
  # arguments are accepted and left unevaluated. dev.off() closes it.
  java.graph <- function(file, format = "JPEG", width = 480, height = 480, jpeg.quality = 75,
                         colorscheme, png.color, ...) {
    switch(toupper(format),
      JPEG = , JPG = grDevices::jpeg(file, width = width, height = height,
                                     quality = jpeg.quality, type = "cairo"),
      PNG = grDevices::png(file, width = width, height = height, type = "cairo"),
      SPJ = grDevices::svg(file, width = width / 72, height = height / 72),
      stop("unknown graph format ", format))
    invisible(file)
  }

  # assign(name, value, frame = 0) puts the value in the session frame.
  assign <- function(x, value, pos = -1, envir = as.environment(pos), inherits = FALSE,
                     immediate = TRUE, frame) {
    if (!missing(frame)) envir <- frame0
    else if (missing(envir) && identical(pos, -1)) envir <- parent.frame()
    base::assign(x, value, envir = envir, inherits = inherits)
  }

  # Directory databases. The working database (search position 1) is R's global environment;
  # each directory holds its saved objects in one file.
  wd <- NULL         # directory of the working database, NULL for the session's own
  saved <- list()    # search-list names of the working databases that wait at position 2
  db.file <- function(dir) file.path(dir, "objects.rds")
  read.db <- function(dir) if (file.exists(db.file(dir))) readRDS(db.file(dir)) else list()
  clear.wd <- function() base::rm(list = ls(globalenv(), all.names = TRUE), envir = globalenv())

  new.database <- function(dir) invisible(dir.create(dir, recursive = TRUE))
  rmdir <- function(dir) invisible(unlink(dir, recursive = TRUE) == 0)
  objects <- function(name = globalenv(), ...) ls(name, ...)
  remove <- function(list, where = globalenv()) invisible(base::rm(list = list, envir = where))
  rm <- function(..., list = character())
    invisible(base::rm(list = c(list, vapply(substitute(list(...))[-1], as.character, "")),
                       envir = globalenv()))

  # attach(dir, pos = 1) makes the directory the working database and moves the one before to
  # position 2; at another position the directory's objects are attached under its name. A name
  # already on the search list is left as it is.
  attach <- function(what, pos = 2L, ...) {
    if (is.character(what) && length(what) == 1) {
      if (what %in% search()) return(invisible(NULL))
      if (dir.exists(what)) {
        if (pos != 1) return(invisible(list2env(read.db(what),
                                                base::attach(NULL, pos = pos, name = what))))
        name <- paste0("working:", if (is.null(wd)) ".Data" else wd)
        list2env(as.list(globalenv(), all.names = TRUE), base::attach(NULL, pos = 2L, name = name))
        clear.wd()
        list2env(read.db(what), globalenv())
        saved[[what]] <<- c(name, saved[[what]])
        wd <<- what
        return(invisible(globalenv()))
      }
    }
    call <- sys.call()
    call[[1]] <- quote(base::attach)
    eval.parent(call)
  }

  # detach(dir) of the working database saves its objects into the directory and brings back the
  # one at position 2; of an attached directory, takes its objects off the search list.
  detach <- function(name, pos = 2L, ...) {
    if (!missing(name) && is.character(name) && length(name) == 1) {
      if (identical(name, wd)) {
        saveRDS(as.list(globalenv(), all.names = TRUE), db.file(name))
        clear.wd()
        before <- saved[[name]][1]
        saved[[name]] <<- saved[[name]][-1]
        list2env(as.list(as.environment(before), all.names = TRUE), globalenv())
        base::detach(pos = match(before, search()))
        wd <<- if (startsWith(before, "working:.Data")) NULL else sub("^working:", "", before)
        return(invisible(NULL))
      }
      if (name %in% search()) return(invisible(base::detach(pos = match(name, search()))))
    }
    call <- sys.call()
    call[[1]] <- quote(base::detach)
    eval.parent(call)
  }

  base::attach(environment(), name = "splus", warn.conflicts = FALSE)
})
