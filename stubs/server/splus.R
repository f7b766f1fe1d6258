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

  base::attach(environment(), name = "splus")
})
